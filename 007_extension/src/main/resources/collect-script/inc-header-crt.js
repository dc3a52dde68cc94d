// Collect helpers for INC devices (same CLI session API as all-header).
var __cmdTagPrefix__ = '!---cmd ';
function __prompt__() { return (typeof hostName !== 'undefined' && hostName) ? hostName : '#'; }
function execute(cmd, endChar, timeout) { crt.Screen.Send(cmd + '\r'); return crt.Screen.WaitForStrings(endChar || __prompt__(), timeout || 60); }
function readString(cmd, endChar, timeout) { crt.Screen.Send(cmd + '\r'); return crt.Screen.ReadString(endChar || __prompt__(), timeout || 60); }
function executeWithTag(cmd, timeout) { execute(__cmdTagPrefix__ + cmd, __prompt__(), 10); return execute(cmd, __prompt__(), timeout || 60); }
function collect(cmd, timeout) { return executeWithTag(cmd, timeout); }
