// Xshell runs the SecureCRT-style collect scripts through this crt object.
var crt = {
    Screen: {
        Synchronous: true,
        Send: function (s) { xsh.Screen.Send(s); },
        WaitForString: function (s, timeout) { return xsh.Screen.WaitForString(s, (timeout || 60) * 1000) ? 1 : 0; },
        WaitForStrings: function (s, timeout) { return xsh.Screen.WaitForString(s, (timeout || 60) * 1000) ? 1 : 0; },
        ReadString: function (s, timeout) { return xsh.Screen.ReadString(s, (timeout || 60) * 1000); }
    },
    Sleep: function (ms) { xsh.Session.Sleep(ms); }
};
