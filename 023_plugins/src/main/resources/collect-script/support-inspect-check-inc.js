// Checks placed before the collection of a downloaded collection script for Linux based (INC) devices:
// showVersionCheck() stops the collection when the device has no /etc/os-release, because such a log
// cannot be inspected.
var hostName;
function showVersionCheck() {
    crt.Screen.Send('cat /etc/os-release\r');
    var out = crt.Screen.ReadString(hostName || '#', 30);
    if (!out || /No such file or directory/i.test(out)) {
        crt.Dialog.MessageBox('This device has no /etc/os-release; it cannot be inspected, collection stopped.');
        return false;
    }
    return true;
}
