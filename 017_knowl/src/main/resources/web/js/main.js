/*
 * Shared script of the product documents pages (index.html, pdf-preview.html). Java is reached through the
 * page bridge of the embedded browser: window.javaQuery({request:'method=<m>,params=<p1|p2|..>'}), answered by
 * KnowledgeUtils (005 WebViewUtils.javaMethodHandle). paramsObj is set by Java before initPage() is called.
 */
function javaCall(method, params, onSuccess) {
    window.javaQuery({
        request: 'method=' + method + ',params=' + (params || []).join('|'),
        persistent: false,
        onSuccess: function (response) { if (onSuccess) { onSuccess(response); } },
        onFailure: function (code, message) { if (window.console) { console.log(method + ' failed: ' + message); } }
    });
}

function text(id, value) {
    document.getElementById(id).textContent = value === undefined || value === null ? '' : value;
}

/*
 * The real download address of a cloud document (the same request as 004 DownloadUrlUtils.getDocUrl):
 * {"code":"ok","data":"<url>"}.
 */
function docUrl(source, fileId, callback) {
    var xhr = new XMLHttpRequest();
    xhr.open('POST', paramsObj.appBaseUrl + '/getFileDownloadUrl');
    xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
    xhr.setRequestHeader('token', paramsObj.userToken || '');
    xhr.setRequestHeader('userId', encodeURIComponent(paramsObj.userId || ''));
    xhr.setRequestHeader('userType', paramsObj.userType || '');
    xhr.onload = function () {
        var answer = JSON.parse(xhr.responseText);
        if (answer.code === 'ok') {
            callback(answer.data);
        } else {
            javaCall('showDialog', ['文档地址获取失败']);
        }
    };
    xhr.onerror = function () { javaCall('showDialog', ['文档地址获取失败']); };
    xhr.send('source=' + encodeURIComponent(source) + '&fileId=' + encodeURIComponent(fileId));
}
