// 医疗零漫游巡检：通用函数（内网AC、外网AC的采集服务都先载入本文件）

// 文本按行切分，去掉空行
function medicalLines(text) {
    var lines = String(text).split(/\r?\n/);
    var result = [];
    for (var i = 0; i < lines.length; i++) {
        var line = lines[i].replace(/\s+$/, '');
        if (line.length > 0) {
            result.push(line);
        }
    }
    return result;
}

// 取第一个匹配分组，没有匹配时返回空串
function medicalMatch(text, regex) {
    var m = regex.exec(String(text));
    return m ? m[1].replace(/^\s+|\s+$/g, '') : '';
}
