// 医疗零漫游巡检：AC登录驱动（CollectService.login 按协议调用 telnetLogin / sshLogin / serialLogin）

// 应答用户名、密码提示，遇到 > 时进入特权模式，出现 # 即登录成功
function medicalLogin() {
    for (var n = 0; n < 6; n++) {
        var i = crt.Screen.WaitForStrings(['sername:', 'ogin:', 'assword:', '#', '>', 'nvalid', 'ailed'], 10);
        if (i == 1 || i == 2) {
            crt.Screen.Send(user.getUsername() + '\r\n');
        } else if (i == 3) {
            crt.Screen.Send(user.getPassword() + '\r\n');
        } else if (i == 4) {
            return true;
        } else if (i == 5) {
            crt.Screen.Send('enable\r\n');
            var j = crt.Screen.WaitForStrings(['assword:', '#'], 10);
            if (j == 2) {
                return true;
            }
            if (j == 0) {
                return false;
            }
            crt.Screen.Send(user.getSuperPassword() + '\r\n');
        } else {
            return false;
        }
    }
    return false;
}

function telnetLogin() {
    return medicalLogin();
}

function sshLogin() {
    crt.Screen.Send('\r\n');
    return medicalLogin();
}

function serialLogin() {
    crt.Screen.Send('\r\n');
    return medicalLogin();
}
