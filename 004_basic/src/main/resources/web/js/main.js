/*
 * Shared script of the user box's pages (pointHistory.html, pointPhoneBind.html). Java is reached through the page
 * bridge of the embedded browser: window.javaQuery({request:'method=<m>,params=<p1|p2|..>'}), answered by HomeUtils
 * (005 WebViewUtils.javaMethodHandle). paramsObj (BaseWebViewContextParams) is set by Java before initPage() is called.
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
 * A request of the signed-in user to the cloud's app address, sent as 004 AppHttpClientService.appPost sends it (a
 * form; the user's token, id, name and type as headers). The answer is {"code":"ok","data":...}; another code is a
 * refusal, whose data tells why: shown by HomeUtils.showDialog.
 */
function appPost(api, fields, onData) {
    var xhr = new XMLHttpRequest();
    xhr.open('POST', paramsObj.appBaseUrl + api);
    xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded;charset=utf-8');
    xhr.setRequestHeader('token', paramsObj.userToken || '');
    xhr.setRequestHeader('userId', encodeURIComponent(paramsObj.userId || ''));
    xhr.setRequestHeader('userName', encodeURIComponent(paramsObj.userName || ''));
    xhr.setRequestHeader('userType', paramsObj.userType || '');
    xhr.onload = function () {
        var answer = JSON.parse(xhr.responseText);
        if (answer.code === 'ok') {
            onData(answer.data);
        } else {
            javaCall('showDialog', [answer.data || '请求失败']);
        }
    };
    xhr.onerror = function () { javaCall('showDialog', ['请求失败']); };
    var form = [];
    for (var name in fields) {
        form.push(encodeURIComponent(name) + '=' + encodeURIComponent(fields[name]));
    }
    xhr.send(form.join('&'));
}
