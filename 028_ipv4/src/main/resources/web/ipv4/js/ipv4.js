/*
 * IPv4 subnet calculation (plain ES5: runs in the page and in the JSR-223 engine of
 * Ipv4GenerateFileTask).
 *
 * Java entry: javaSubnetDivision(ipv4Val, subnetPrefix)
 *   ipv4Val      the network to divide, "a.b.c.d/len" or "a.b.c.d/m.m.m.m" (host bits are cleared)
 *   subnetPrefix the prefix of the new subnets, "len", "/len" or a dotted mask
 * For every new subnet, in address order, it calls task.writerRow(json) with the fields of
 * Ipv4SubnetDataDto: mask, inverseMask, maskBit, netAddress, broadcastAddress, firstAbleAddress,
 * lastAbleAddress, maxAddressNum, ableAddressNum (all strings). Bad input throws an Error.
 */
var TWO_32 = 4294967296;

function ipv4Trim(value) {
    return String(value == null ? '' : value).replace(/^\s+|\s+$/g, '');
}

/** "a.b.c.d" -> unsigned 32-bit number */
function ipv4ToNumber(ip) {
    var parts = ipv4Trim(ip).split('.');
    if (parts.length !== 4) {
        throw new Error('Invalid IPv4 address: ' + ip);
    }
    var value = 0;
    for (var i = 0; i < 4; i++) {
        if (!/^\d{1,3}$/.test(parts[i]) || Number(parts[i]) > 255) {
            throw new Error('Invalid IPv4 address: ' + ip);
        }
        value = value * 256 + Number(parts[i]);
    }
    return value;
}

/** unsigned 32-bit number -> "a.b.c.d" */
function numberToIpv4(value) {
    var parts = [];
    for (var i = 3; i >= 0; i--) {
        var unit = Math.pow(256, i);
        parts.push(Math.floor(value / unit) % 256);
    }
    return parts.join('.');
}

/** prefix length -> mask as a number */
function ipv4PrefixToMask(prefix) {
    return TWO_32 - Math.pow(2, 32 - prefix);
}

/** "len", "/len" or "m.m.m.m" -> prefix length 0..32 */
function ipv4ParsePrefix(value) {
    var text = ipv4Trim(value).replace(/^\//, '');
    if (text.indexOf('.') >= 0) {
        var mask = ipv4ToNumber(text);
        for (var p = 0; p <= 32; p++) {
            if (ipv4PrefixToMask(p) === mask) {
                return p;
            }
        }
        throw new Error('Invalid IPv4 mask: ' + value);
    }
    if (!/^\d{1,2}$/.test(text) || Number(text) > 32) {
        throw new Error('Invalid IPv4 prefix: ' + value);
    }
    return Number(text);
}

/** network start of the address under the prefix */
function ipv4Network(ipNumber, prefix) {
    var size = Math.pow(2, 32 - prefix);
    return Math.floor(ipNumber / size) * size;
}

/** all the figures of one subnet, as shown in the subnet table */
function ipv4SubnetInfo(netNumber, prefix) {
    var size = Math.pow(2, 32 - prefix);
    var mask = ipv4PrefixToMask(prefix);
    var broadcast = netNumber + size - 1;
    var first, last, able;
    if (prefix >= 31) {
        // /31 point-to-point links (RFC 3021) and /32 host routes have no network/broadcast to spare
        first = netNumber;
        last = broadcast;
        able = size;
    } else {
        first = netNumber + 1;
        last = broadcast - 1;
        able = size - 2;
    }
    return {
        mask: numberToIpv4(mask),
        inverseMask: numberToIpv4(TWO_32 - 1 - mask),
        maskBit: String(prefix),
        netAddress: numberToIpv4(netNumber),
        broadcastAddress: numberToIpv4(broadcast),
        firstAbleAddress: numberToIpv4(first),
        lastAbleAddress: numberToIpv4(last),
        maxAddressNum: String(size),
        ableAddressNum: String(able)
    };
}

/** "a.b.c.d/len" -> {ip, prefix} */
function ipv4ParseCidr(value) {
    var text = ipv4Trim(value);
    var slash = text.indexOf('/');
    if (slash < 0) {
        throw new Error('The IPv4 network needs a prefix, e.g. 192.168.1.0/24: ' + value);
    }
    return {ip: ipv4ToNumber(text.substring(0, slash)), prefix: ipv4ParsePrefix(text.substring(slash + 1))};
}

/**
 * Divides the network into subnets of the new prefix and calls back, in order, fn(info, index).
 */
function ipv4SubnetDivision(ipv4Val, subnetPrefix, fn) {
    var cidr = ipv4ParseCidr(ipv4Val);
    var newPrefix = ipv4ParsePrefix(subnetPrefix);
    if (newPrefix < cidr.prefix) {
        throw new Error('The subnet prefix /' + newPrefix + ' is shorter than the network prefix /' + cidr.prefix);
    }
    var start = ipv4Network(cidr.ip, cidr.prefix);
    var size = Math.pow(2, 32 - newPrefix);
    var count = Math.pow(2, newPrefix - cidr.prefix);
    for (var i = 0; i < count; i++) {
        fn(ipv4SubnetInfo(start + i * size, newPrefix), i);
    }
    return count;
}

/** called from Java: one task.writerRow(json) per subnet */
function javaSubnetDivision(ipv4Val, subnetPrefix) {
    return ipv4SubnetDivision(ipv4Val, subnetPrefix, function (info) {
        task.writerRow(JSON.stringify(info));
    });
}
