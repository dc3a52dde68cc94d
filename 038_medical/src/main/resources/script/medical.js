// 医疗零漫游巡检：检测项（detection-template.xml 逐项调用，各返回一组检测结果的 JSON）和报告数据

var MEDICAL_REPORT = {detectionList: []};
var MEDICAL_APS = null;

// 内网AC的AP列表，只查询一次
function medicalInnerAps() {
    if (MEDICAL_APS == null) {
        var info = medicalAcInfo();
        MEDICAL_REPORT.acModel = info.acModel;
        MEDICAL_REPORT.acSoftwareVersion = info.softwareVersion;
        MEDICAL_REPORT.acSerialNumber = info.serialNumber;
        MEDICAL_APS = medicalApList();
        MEDICAL_REPORT.apTotal = MEDICAL_APS.length;
    }
    return MEDICAL_APS;
}

function medicalDone(result) {
    MEDICAL_REPORT.detectionList.push({
        detectionName: result.acMap.detectionName,
        result: result.acMap.result,
        description: result.acMap.description,
        apFieldXmlName: result.apFieldXmlName,
        problemAps: result.apResultList
    });
    return JSON.stringify(result);
}

// AP在线状态：不在 Run 状态的AP上的终端无法漫游
function checkApOnline() {
    var aps = medicalInnerAps();
    var problems = [];
    for (var i = 0; i < aps.length; i++) {
        if (aps[i].state != 'Run') {
            problems.push(aps[i]);
        }
    }
    MEDICAL_REPORT.apOnline = aps.length - problems.length;
    return medicalDone(medicalResult('AP在线状态', problems,
        problems.length == 0 ? '全部' + aps.length + '台AP在线' : problems.length + '台AP不在线，覆盖区域内的医疗终端漫游会中断'));
}

// AP软件版本一致性：与多数AP版本不同的AP会造成漫游行为不一致
function checkApVersion() {
    var aps = medicalInnerAps();
    var counts = {};
    var main = '';
    for (var i = 0; i < aps.length; i++) {
        var v = aps[i].softwareVersion;
        counts[v] = (counts[v] || 0) + 1;
        if (main == '' || counts[v] > counts[main]) {
            main = v;
        }
    }
    var problems = [];
    for (var j = 0; j < aps.length; j++) {
        if (aps[j].softwareVersion != main) {
            problems.push(aps[j]);
        }
    }
    return medicalDone(medicalResult('AP软件版本一致性', problems,
        problems.length == 0 ? 'AP版本一致：' + main : problems.length + '台AP版本与主流版本 ' + main + ' 不一致，建议统一升级'));
}

// 内外网AC一致性：内网AC上的AP须同时注册到外网AC，终端才能零漫游
function checkOuterAc() {
    var aps = medicalInnerAps();
    if (typeof outerAc == 'undefined' || outerAc == null) {
        return medicalDone(medicalResult('内外网AC一致性', [], '未选择外网AC，不检查'));
    }
    var outerText = String(outerAc.collect("medicalExec('show ap-config summary')"));
    var problems = [];
    for (var i = 0; i < aps.length; i++) {
        if (outerText.indexOf(aps[i].apMac) < 0) {
            problems.push(aps[i]);
        }
    }
    return medicalDone(medicalResult('内外网AC一致性', problems,
        problems.length == 0 ? '全部AP已注册到外网AC' : problems.length + '台AP未注册到外网AC'));
}

// 报告数据（MedicalTask.reportHandle 写入 detection-report.xml，medical-report-template.ftl 使用）
function getReportMap() {
    var problemCount = 0;
    for (var i = 0; i < MEDICAL_REPORT.detectionList.length; i++) {
        problemCount += MEDICAL_REPORT.detectionList[i].problemAps.length;
    }
    MEDICAL_REPORT.conclusion = problemCount == 0 ? '满足零漫游要求' : '存在' + problemCount + '项问题，需整改后才能满足零漫游要求';
    return JSON.stringify(MEDICAL_REPORT);
}
