// 医疗零漫游巡检：检测用函数（内网AC、外网AC的采集服务都载入本文件）

// 执行一条命令，返回提示符 # 之前收到的回显
function medicalExec(cmd) {
    crt.Screen.Send(cmd + '\r\n');
    return String(crt.Screen.ReadString(['#'], 30));
}

// show version 中的AC信息
function medicalAcInfo() {
    var text = medicalExec('show version');
    return {
        acModel: medicalMatch(text, /\((\S+)\) By/),
        softwareVersion: medicalMatch(text, /software version\s*:\s*([^\r\n]*)/i),
        serialNumber: medicalMatch(text, /serial number\s*:\s*(\S+)/i)
    };
}

// show ap-config summary 中的AP列表：名称、IP、MAC、状态、软件版本
function medicalApList() {
    var lines = medicalLines(medicalExec('show ap-config summary'));
    var aps = [];
    for (var i = 0; i < lines.length; i++) {
        var m = /^(\S+)\s+(\d+\.\d+\.\d+\.\d+)\s+(\S+)\s+(\S+)\s+(.+)$/.exec(lines[i]);
        if (m) {
            aps.push({apName: m[1], apIp: m[2], apMac: m[3], state: m[4], softwareVersion: m[5]});
        }
    }
    return aps;
}

// 一组检测项结果（DetectionResultItem 的 JSON）；acMap 的键与 ac-field.xml 的字段一致
function medicalResult(detectionName, problemAps, description) {
    var acMap = {
        detectionName: detectionName,
        result: problemAps.length == 0 ? '正常' : '异常',
        problemCount: String(problemAps.length),
        description: description
    };
    return {acMap: acMap, apResultList: problemAps, apFieldXmlName: 'ap-field-01'};
}
