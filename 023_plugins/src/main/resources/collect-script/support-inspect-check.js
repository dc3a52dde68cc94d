// Checks placed before the collection of a downloaded CLI collection script (SecureCRT/XShell, JScript):
// initHostName() reads the device prompt into hostName, showVersionCheck() stops the collection when the
// device gives no usable "show version" output, because such a log cannot be inspected.
var hostName;
function initHostName() {
    try {
        crt.Screen.Send('\r');
        var text = crt.Screen.ReadString('#', 5) + '#';
        var lines = text.split(/[\r\n]+/);
        hostName = lines[lines.length - 1].replace(/(^\s+)|(\s+$)/g, '');
    } catch (e) {
        hostName = '#';
    }
    return hostName;
}
function showVersionCheck() {
    var out = crt.Screen.ReadString(hostName || '#', 3);
    crt.Screen.Send('show version\r');
    out = crt.Screen.ReadString(hostName || '#', 60);
    if (!out || /invalid input|unknown command|unrecognized command/i.test(out)) {
        crt.Dialog.MessageBox('This device does not answer "show version"; it cannot be inspected, collection stopped.');
        return false;
    }
    return true;
}
