/*
 * IPv6 subnet calculation (plain ES5: runs in the page and in the JSR-223 engine of
 * GenerateFileTask). Addresses are held as 8 groups of 16 bits.
 *
 * Java entry: javaSubnetData(ipv6Val, subnetPrefix)
 *   ipv6Val      the network to divide, "addr/len" (host bits are cleared; "::" and an IPv4 tail
 *                are accepted)
 *   subnetPrefix the prefix of the new subnets, "len" or "/len"
 * For every new subnet, in address order, it calls task.writerRow(json) with the fields of
 * SubnetDataDto: extendedAddress, firstExtend, lastExtend, compressAddress, firstCompress,
 * lastCompress, ableAddressNum (all strings). Bad input throws an Error.
 */
function ipv6Trim(value) {
    return String(value == null ? '' : value).replace(/^\s+|\s+$/g, '');
}

/** "a.b.c.d" -> two 16-bit groups */
function ipv6V4Groups(text) {
    var parts = text.split('.');
    if (parts.length !== 4) {
        return null;
    }
    var bytes = [];
    for (var i = 0; i < 4; i++) {
        if (!/^\d{1,3}$/.test(parts[i]) || Number(parts[i]) > 255) {
            return null;
        }
        bytes.push(Number(parts[i]));
    }
    return [bytes[0] * 256 + bytes[1], bytes[2] * 256 + bytes[3]];
}

/** text -> 8 groups, or throws */
function ipv6Parse(address) {
    var text = ipv6Trim(address).toLowerCase();
    var invalid = new Error('Invalid IPv6 address: ' + address);
    var halves = text.split('::');
    if (text === '' || halves.length > 2) {
        throw invalid;
    }
    var toGroups = function (part) {
        if (part === '') {
            return [];
        }
        var items = part.split(':');
        var groups = [];
        for (var i = 0; i < items.length; i++) {
            if (i === items.length - 1 && items[i].indexOf('.') >= 0) {
                var v4 = ipv6V4Groups(items[i]);
                if (v4 === null) {
                    throw invalid;
                }
                groups.push(v4[0], v4[1]);
            } else if (/^[0-9a-f]{1,4}$/.test(items[i])) {
                groups.push(parseInt(items[i], 16));
            } else {
                throw invalid;
            }
        }
        return groups;
    };
    var head = toGroups(halves[0]);
    if (halves.length === 1) {
        if (head.length !== 8) {
            throw invalid;
        }
        return head;
    }
    var tail = toGroups(halves[1]);
    var zeros = 8 - head.length - tail.length;
    if (zeros < 1) {
        throw invalid;
    }
    for (var z = 0; z < zeros; z++) {
        head.push(0);
    }
    return head.concat(tail);
}

/** full form: 8 groups of 4 hex digits */
function ipv6Expand(groups) {
    var out = [];
    for (var i = 0; i < 8; i++) {
        var hex = groups[i].toString(16);
        out.push('0000'.substring(hex.length) + hex);
    }
    return out.join(':');
}

/** RFC 5952 form: no leading zeros, the longest run (>= 2) of zero groups as "::" */
function ipv6Compress(groups) {
    var bestStart = -1, bestLen = 0;
    for (var i = 0; i < 8; i++) {
        if (groups[i] === 0) {
            var j = i;
            while (j < 8 && groups[j] === 0) {
                j++;
            }
            if (j - i > bestLen) {
                bestStart = i;
                bestLen = j - i;
            }
            i = j;
        }
    }
    var hex = [];
    for (var k = 0; k < 8; k++) {
        hex.push(groups[k].toString(16));
    }
    if (bestLen < 2) {
        return hex.join(':');
    }
    return hex.slice(0, bestStart).join(':') + '::' + hex.slice(bestStart + bestLen).join(':');
}

/** groups with the bits after the prefix set to 0 (fill false) or 1 (fill true) */
function ipv6ApplyPrefix(groups, prefix, fill) {
    var out = [];
    for (var i = 0; i < 8; i++) {
        var bits = Math.max(0, Math.min(16, prefix - i * 16));
        var hostMask = Math.pow(2, 16 - bits) - 1;
        var netPart = groups[i] - (groups[i] % (hostMask + 1));
        out.push(fill ? netPart + hostMask : netPart);
    }
    return out;
}

/** groups + 2^bit (carry to the left; wraps past the last address) */
function ipv6AddPowerOfTwo(groups, bit) {
    var out = groups.slice();
    var index = 7 - Math.floor(bit / 16);
    var carry = Math.pow(2, bit % 16);
    while (index >= 0 && carry > 0) {
        var sum = out[index] + carry;
        out[index] = sum % 65536;
        carry = Math.floor(sum / 65536);
        index--;
    }
    return out;
}

/** 2^n as a decimal string */
function ipv6PowerOfTwoText(n) {
    var digits = [1];
    for (var i = 0; i < n; i++) {
        var carry = 0;
        for (var d = 0; d < digits.length; d++) {
            var v = digits[d] * 2 + carry;
            digits[d] = v % 10;
            carry = Math.floor(v / 10);
        }
        if (carry > 0) {
            digits.push(carry);
        }
    }
    return digits.reverse().join('');
}

/** "len" or "/len" -> 0..128 */
function ipv6ParsePrefix(value) {
    var text = ipv6Trim(value).replace(/^\//, '');
    if (!/^\d{1,3}$/.test(text) || Number(text) > 128) {
        throw new Error('Invalid IPv6 prefix: ' + value);
    }
    return Number(text);
}

/** "addr/len" -> {groups, prefix} */
function ipv6ParseCidr(value) {
    var text = ipv6Trim(value);
    var slash = text.indexOf('/');
    if (slash < 0) {
        throw new Error('The IPv6 network needs a prefix, e.g. 2001:db8::/32: ' + value);
    }
    return {groups: ipv6Parse(text.substring(0, slash)), prefix: ipv6ParsePrefix(text.substring(slash + 1))};
}

/** the figures of one subnet, as shown in the subnet table */
function ipv6SubnetInfo(network, prefix) {
    var last = ipv6ApplyPrefix(network, prefix, true);
    return {
        extendedAddress: ipv6Expand(network) + '/' + prefix,
        firstExtend: ipv6Expand(network),
        lastExtend: ipv6Expand(last),
        compressAddress: ipv6Compress(network) + '/' + prefix,
        firstCompress: ipv6Compress(network),
        lastCompress: ipv6Compress(last),
        ableAddressNum: ipv6PowerOfTwoText(128 - prefix)
    };
}

/**
 * Divides the network into subnets of the new prefix and calls back, in order, fn(info, index).
 */
function ipv6SubnetDivision(ipv6Val, subnetPrefix, fn) {
    var cidr = ipv6ParseCidr(ipv6Val);
    var newPrefix = ipv6ParsePrefix(subnetPrefix);
    if (newPrefix < cidr.prefix) {
        throw new Error('The subnet prefix /' + newPrefix + ' is shorter than the network prefix /' + cidr.prefix);
    }
    var network = ipv6ApplyPrefix(cidr.groups, cidr.prefix, false);
    var count = Math.pow(2, newPrefix - cidr.prefix);
    for (var i = 0; i < count; i++) {
        fn(ipv6SubnetInfo(network, newPrefix), i);
        network = ipv6AddPowerOfTwo(network, 128 - newPrefix);
    }
    return count;
}

/** called from Java: one task.writerRow(json) per subnet */
function javaSubnetData(ipv6Val, subnetPrefix) {
    return ipv6SubnetDivision(ipv6Val, subnetPrefix, function (info) {
        task.writerRow(JSON.stringify(info));
    });
}
