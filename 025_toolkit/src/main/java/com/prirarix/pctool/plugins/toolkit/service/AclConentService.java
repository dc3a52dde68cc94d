/*
 * Parses ACL configuration text, tests a described flow against its entries in both directions,
 * and builds a counting-ACL configuration from a template. pattern first rewrites service names to
 * port numbers through replace. It then extracts extended entries with ACL_MATCH1 via getResult,
 * and falls back to standard entries with ACL_MATCH2 when none are found. Wildcard-masked networks
 * become CIDR strings through getJieDian and caculateNetworkSegment, and each flow address is then
 * tested with isInRange. The outcome is one newline-joined report string; aciOut works apart from
 * all of this and only fills placeholders in the STR template.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import com.prirarix.pctool.framework.exception.BusinessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds only static members; the private constructor blocks instantiation, so every entry point is
 * called on the class itself.
 */
public class AclConentService {

    private AclConentService() {
        // 私有工具类构造
    }

    /**
     * Marker line written before each hit whose entry protocol equals the requested one; hits on
     * entries with protocol ip are listed without it.
     */
    private static final String HIT_ACL = "------命中ACL------";

    private static final String BRACKET = "       ''')";

    private static final String REVERSE_TRAFFIC_MATCHING = "反向流量匹配:";

    private static final String REMARK = "       备注：";

    private static final String DENY_ANY = "       1、接口ACL最后默认存在一条deny any配置。";

    private static final String PERMIT_ANY_ANY = "       2、全局默认存在一条permit any any配置。";

    /**
     * First line of the notice appended after a matching pass ends with zero hits; a quote line,
     * REMARK, DENY_ANY, PERMIT_ANY_ANY, BRACKET and REVERSE_TRAFFIC_MATCHING follow it.
     */
    private static final String MISSED_ACL = "未命中任何acl，考虑是否命中默认产生的deny条目";

    /**
     * Entry placed at sequence 200 after the user rule in each template ACL, so that other traffic
     * is still permitted through the counting ACLs.
     */
    private static final String PERMIT_IP = "200 permit ip any any";

    private static final String DESTINATION_PORT = "目的端口:";

    private static final String DESTINATION_ADDRESS = "目的地址:";

    private static final Pattern ACL_MATCH1 = Pattern.compile("\\s(\\d+)\\s(permit|deny)\\s(\\w+)\\s(any|host\\s\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}|" +
            "\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\s" +
            "\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4})\\s(eq\\s\\w+)?\\s?" +
            "(any|host\\s\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}|\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\s" +
            "\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4})\\s(eq\\s\\w+)?");
    private static final Pattern ACL_MATCH2 = Pattern.compile("\\s(\\d+)\\s(\\w+)\\s(any|host\\s\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}|" +
            "\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\s" +
            "\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4})");

    /**
     * Two whitespace-separated tokens; aciOut uses this to tell an address-plus-wildcard input
     * from a single host address.
     */
    private static final Pattern ACL_IP = Pattern.compile("(\\S+)\\s(\\S+)");

    /**
     * Device configuration template whose lines are joined by ' \n ', so each line carries a
     * trailing and a leading space. It defines four extended ACLs: the up ACLs take the rule as
     * source then destination, the down ACLs swap the two so they match the reply direction, and
     * each ACL ends with PERMIT_IP. It then enables counters and binds up_in inbound and down_out
     * outbound on the ingress interface, and up_out outbound and down_in inbound on the egress
     * interface. Usage notes and clear, show and delete commands close it; the %...% placeholders
     * are the exact keys that aciOut replaces.
     */
    private static final String STR = String.join(" \n ", " ip access-list extended counter_up_in",
            "10 permit %协议(如ip、icmp、tcp)% " +
                    "%源地址 反掩码或者主机地址（如192.168.1.0 0.0.0.255或者192.168.1.1）% " +
                    "%目的地址 反掩码或者主机地址（如192.168.1.0 0.0.0.255或者192.168.1.1）%",
            PERMIT_IP, "exit", "ip access-list extended counter_up_out",
            "10 permit %协议(如ip、icmp、tcp)% " +
                    "%源地址 反掩码或者主机地址（如192.168.1.0 0.0.0.255或者192.168.1.1）% " +
                    "%目的地址 反掩码或者主机地址（如192.168.1.0 0.0.0.255或者192.168.1.1）%",
            PERMIT_IP, "exit", "", "ip access-list extended counter_down_in",
            "10 permit %协议(如ip、icmp、tcp)% " +
                    "%目的地址 反掩码或者主机地址（如192.168.1.0 0.0.0.255或者192.168.1.1）% " +
                    "%源地址 反掩码或者主机地址（如192.168.1.0 0.0.0.255或者192.168.1.1）%",
            PERMIT_IP, "exit", "", "ip access-list extended counter_down_out",
            "10 permit %协议(如ip、icmp、tcp)% " +
                    "%目的地址 反掩码或者主机地址（如192.168.1.0 0.0.0.255或者192.168.1.1）% " +
                    "%源地址 反掩码或者主机地址（如192.168.1.0 0.0.0.255或者192.168.1.1）%",
            PERMIT_IP, "exit", "", "", "", "ip access-list counter counter_up_in",
            "ip access-list counter counter_up_out", "ip access-list counter counter_down_in",
            "ip access-list counter counter_down_out", "", "", "",
            "int %入向接口（如Gi0/1）%", "ip access-group counter_up_in in",
            "ip access-group counter_down_out out", "exit", "int %出向接口（如Gi0/2）%",
            "ip access-group counter_up_out out", "ip access-group counter_down_in in",
            "exit", "", "使用说明：", "第一步：创建ACL", "第二步：开启ACL计数",
            "第三步：上下联口调用ACL", "", "", "清除计数命令：", "clear counters access-list ",
            "（备注：#模式下使用）", "查看计数情况：", "show access-list counter_up_in",
            "show access-list counter_up_out", "show access-list counter_down_in",
            "show access-list counter_down_out", "删除acl:", "no ip access-list extended counter_up_in",
            "no ip access-list extended counter_up_out", "no ip access-list extended counter_down_in",
            "no ip access-list extended counter_down_out");

    /**
     * Fills the template. agreement replaces the protocol placeholder, the two addresses replace
     * their placeholders in every ACL, and input and output name the interfaces. String.replace
     * swaps every occurrence, so all four ACL bodies get the same rule. The inputs are inserted as
     * given, with no validation here.
     */
    public static String aciOut(String agreement, String sourceAddress, String aimAddress,
                                String input, String output) {
        // A match means the address holds two whitespace-separated tokens; group 1 is then never
        // empty, because \S+ needs at least one character.
        Matcher matcherSource = ACL_IP.matcher(sourceAddress);
        Matcher matcherAim = ACL_IP.matcher(aimAddress);
        String sourceAddressResult = "host " + sourceAddress;
        String aimAddressResult = "host " + aimAddress;
        if (matcherSource.find()) {
            if (!StringUtils.isEmpty(matcherSource.group(1))) {
                sourceAddressResult = sourceAddress;
            }
        }
        if (matcherAim.find()) {
            if (!StringUtils.isEmpty(matcherAim.group(1))) {
                aimAddressResult = aimAddress;
            }
        }
        // The order of these replacements does not affect the output, because none of the five
        // placeholder keys contains another.
        return STR.replace("%协议(如ip、icmp、tcp)%", agreement).replace("%源地址 反掩码或者主机地址（" +
        "如192.168.1.0 0.0.0.255或者192.168.1.1）%", sourceAddressResult)
                .replace("%目的地址 反掩码或者主机地址（如192.168.1.0 0.0.0.255或者192.168.1.1）%",
                        aimAddressResult).replace("%入向接口（如Gi0/1）%", input)
                .replace("%出向接口（如Gi0/2）%", output);
    }

    /**
     *
     * @param text ACL配置信息
     * @param xieyi ACL协议 ip/tcp/udp等
     * @param sourceIp 源IP
     * @param sourcePort 源端口，为空时按any处理
     * @param desIp 目的IP
     * @param desPort 目的端口，为空时按any处理
     * @return 正向与反向流量的ACL匹配结果
     */
    public static String pattern(String text, String xieyi, String sourceIp, String sourcePort, String desIp,
                                 String desPort) throws BusinessException {
        // Service names are rewritten to port numbers first, so eq clauses hold digits that can be
        // compared with the port strings passed in; for example, 'eq www' becomes 'eq 80'.
        String replace = replace(text);
        Matcher matcher = ACL_MATCH1.matcher(replace);
        List<String> list = new ArrayList<>();
        // Fills list with one comma-joined, seven-field record per extended entry and returns the
        // same records as newline-prefixed lines; an empty list sends control to the
        // standard-entry branch below.
        String result = getResult(matcher, list);
        if (!CollectionUtils.isEmpty(list)) {
            result = String.join("\n", result, "--------------------------START-------------------------------", "ACL格式化成功！！！！！");
            // Report lines describing the flow, with the reverse line swapping addresses and
            // ports. Ports are shown as passed in, so a blank port appears blank here even though
            // the matching below treats it as any.
            String forward = String.join(",", "协议：", xieyi, "源地址:", sourceIp, "源端口:", sourcePort, "目的地址:"
                    , desIp, "目的端口:", desPort);
            String reverse = String.join(",", "协议：", xieyi, "源地址:", desIp, "源端口:", desPort, "目的地址:"
                    , sourceIp, "目的端口:", sourcePort);
            result = String.join("\n", result, "正向流量:", forward, "反向流量:", reverse);
            // Counts the hits in the current pass; a count still at zero after the loop triggers
            // the not-matched notice.
            Integer couter = 0;
            result = String.join("\n", result, "正向流量匹配:");
            for (String p : list) {
                // Record fields are: 1 sequence, 2 action, 3 protocol, 4 source, 5 source eq
                // clause or '', 6 destination, 7 destination eq clause or ''. Eq clauses contain
                // spaces but no commas, and no captured group can hold a comma, so the split
                // yields seven parts.
                String[] split = p.split(",");
                String jiedian1 = split[0];
                String jiedian2 = split[1];
                String jiedian3 = split[2];
                String jiedian4 = split[3];
                String jiedian5 = split[4];
                String jiedian6 = split[5];
                String jiedian7 = split[6];
                // Blank ports become the literal any, and the change persists for later iterations
                // and for the reverse pass. A blank port can then satisfy an eq clause only when
                // that clause names any, while entries without a port clause match regardless. A
                // null port throws NullPointerException at isEmpty.
                if (sourcePort.isEmpty()) {
                    sourcePort = "any";
                }
                if (desPort.isEmpty()) {
                    desPort = "any";
                }
                // 判断地址是否在IP段及端口是否匹配
                if (!sourceIp.isEmpty() && !desIp.isEmpty()) {
                    String forwardText = String.join(" ", jiedian1, jiedian2, jiedian3, jiedian4, jiedian5,
                            jiedian6, jiedian7);
                    // Protocol gate: an ip entry covers every protocol and its hits are listed
                    // plainly, while an entry equal to xieyi is listed after HIT_ACL. Entries for
                    // any other protocol are skipped. Both arms then run the same chain: source
                    // address, source port clause, destination address, destination port clause.
                    if (jiedian3.equals("ip")) {
                        // Each nesting level tests one field. any or '' accepts outright;
                        // otherwise an address goes through isInRange, and a port must equal the
                        // clause with 'eq ' stripped. Only a path that passes all four levels
                        // appends the entry and counts a hit.
                        if (jiedian4.equals("any")) {
                            if (jiedian5.equals("''")) {
                                if (jiedian6.equals("any")) {
                                    if (jiedian7.equals("''")) {
                                        result = String.join("\n", result, forwardText);
                                        couter++;
                                    } else {
                                        if (desPort.equals(jiedian7.replace("eq ", ""))) {
                                            result = String.join("\n", result, forwardText);
                                            couter++;
                                        }
                                    }
                                } else {
                                    if (isInRange(desIp, jiedian6)) {
                                        if (jiedian7.equals("''")) {
                                            result = String.join("\n", result, forwardText);
                                            couter++;
                                        } else {
                                            if (desPort.equals(jiedian7.replace("eq ", ""))) {
                                                result = String.join("\n", result, forwardText);
                                                couter++;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // When a source port clause is present, the destination goes
                                // straight to isInRange, which still accepts any because isInRange
                                // returns true for it.
                                if (sourcePort.equals(jiedian5.replace("eq ", ""))) {
                                    if (isInRange(desIp, jiedian6)) {
                                        if (jiedian7.equals("''")) {
                                            result = String.join("\n", result, forwardText);
                                            couter++;
                                        } else {
                                            if (desPort.equals(jiedian7.replace("eq ", ""))) {
                                                result = String.join("\n", result, forwardText);
                                                couter++;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (isInRange(sourceIp, jiedian4)) {
                                if (jiedian5.equals("''")) {
                                    if (jiedian6.equals("any")) {
                                        if (jiedian7.equals("''")) {
                                            result = String.join("\n", result, forwardText);
                                            couter++;
                                        } else {
                                            if (desPort.equals(jiedian7.replace("eq ", ""))) {
                                                result = String.join("\n", result, forwardText);
                                                couter++;
                                            }
                                        }
                                    } else {
                                        if (isInRange(desIp, jiedian6)) {
                                            if (jiedian7.equals("''")) {
                                                result = String.join("\n", result, forwardText);
                                                couter++;
                                            } else {
                                                if (desPort.equals(jiedian7.replace("eq ", ""))) {
                                                    result = String.join("\n", result, forwardText);
                                                    couter++;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (sourcePort.equals(jiedian5.replace("eq ", ""))) {
                                        if (isInRange(desIp, jiedian6)) {
                                            if (jiedian7.equals("''")) {
                                                result = String.join("\n", result, forwardText);
                                                couter++;
                                            } else {
                                                if (desPort.equals(jiedian7.replace("eq ", ""))) {
                                                    result = String.join("\n", result, forwardText);
                                                    couter++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (jiedian3.equals(xieyi)) {
                        if (jiedian4.equals("any")) {
                            if (jiedian5.equals("''")) {
                                if (jiedian6.equals("any")) {
                                    if (jiedian7.equals("''")) {
                                        result = String.join("\n", result, HIT_ACL, forwardText);
                                        couter++;
                                    } else {
                                        if (desPort.equals(jiedian7.replace("eq ", ""))) {
                                            result = String.join("\n", result, HIT_ACL, forwardText);
                                            couter++;
                                        }
                                    }
                                } else {
                                    if (isInRange(desIp, jiedian6)) {
                                        if (jiedian7.equals("''")) {
                                            result = String.join("\n", result, HIT_ACL, forwardText);
                                            couter++;
                                        } else {
                                            if (desPort.equals(jiedian7.replace("eq ", ""))) {
                                                result = String.join("\n", result, HIT_ACL, forwardText);
                                                couter++;
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (sourcePort.equals(jiedian5.replace("eq ", ""))) {
                                    if (isInRange(desIp, jiedian6)) {
                                        if (jiedian7.equals("''")) {
                                            result = String.join("\n", result, HIT_ACL, forwardText);
                                            couter++;
                                        } else {
                                            if (desPort.equals(jiedian7.replace("eq ", ""))) {
                                                result = String.join("\n", result, HIT_ACL, forwardText);
                                                couter++;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (isInRange(sourceIp, jiedian4)) {
                                if (jiedian5.equals("''")) {
                                    if (jiedian6.equals("any")) {
                                        if (jiedian7.equals("''")) {
                                            result = String.join("\n", result, HIT_ACL, forwardText);
                                            couter++;
                                        } else {
                                            if (desPort.equals(jiedian7.replace("eq ", ""))) {
                                                result = String.join("\n", result, HIT_ACL, forwardText);
                                                couter++;
                                            }
                                        }
                                    } else {
                                        if (isInRange(desIp, jiedian6)) {
                                            if (jiedian7.equals("''")) {
                                                result = String.join("\n", result, HIT_ACL, forwardText);
                                                couter++;
                                            } else {
                                                if (desPort.equals(jiedian7.replace("eq ", ""))) {
                                                    result = String.join("\n", result, HIT_ACL, forwardText);
                                                    couter++;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (sourcePort.equals(jiedian5.replace("eq ", ""))) {
                                        if (isInRange(desIp, jiedian6)) {
                                            if (jiedian7.equals("''")) {
                                                result = String.join("\n", result, HIT_ACL, forwardText);
                                                couter++;
                                            } else {
                                                if (desPort.equals(jiedian7.replace("eq ", ""))) {
                                                    result = String.join("\n", result, HIT_ACL, forwardText);
                                                    couter++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Thrown on the first entry when either address is empty, discarding the
                    // report built so far.
                    throw new BusinessException("！！！！输入有误请重新输入！！！！！！源IP和目的IP不能为空");
                }
            }
            // No entry passed: the notice reminds the reader of the implicit deny any at the end
            // of an interface ACL and of the global permit any any.
            if (couter.equals(0)) {
                result = String.join("\n", result, MISSED_ACL, "'''", REMARK, DENY_ANY,
                        PERMIT_ANY_ANY, BRACKET, REVERSE_TRAFFIC_MATCHING);
            }
            // 反向流量匹配
            couter = 0;
            // The reverse pass mirrors the forward chain with roles swapped: field 4 is tested
            // against desIp, field 5 against desPort, field 6 against sourceIp and field 7 against
            // sourcePort.
            result = String.join("\n", result, "反向流量匹配:");
            // No empty-address check is needed here, because the forward loop over this same
            // non-empty list has already thrown if either address was empty, and it has already
            // turned blank ports into any.
            for (String p : list) {
                String[] split = p.split(",");
                String jiedian1 = split[0];
                String jiedian2 = split[1];
                String jiedian3 = split[2];
                String jiedian4 = split[3];
                String jiedian5 = split[4];
                String jiedian6 = split[5];
                String jiedian7 = split[6];
                String forwardText = String.join(" ", jiedian1, jiedian2, jiedian3, jiedian4, jiedian5,
                        jiedian6, jiedian7);
                if (jiedian3.equals("ip")) {
                    if (jiedian4.equals("any")) {
                        if (jiedian5.equals("''")) {
                            if (jiedian6.equals("any")) {
                                if (jiedian7.equals("''")) {
                                    result = String.join("\n", result, forwardText);
                                    couter++;
                                } else {
                                    if (sourcePort.equals(jiedian7.replace("eq ", ""))) {
                                        result = String.join("\n", result, forwardText);
                                        couter++;
                                    }
                                }
                            } else {
                                if (isInRange(sourceIp, jiedian6)) {
                                    if (jiedian7.equals("''")) {
                                        result = String.join("\n", result, forwardText);
                                        couter++;
                                    } else {
                                        if (sourcePort.equals(jiedian7.replace("eq ", ""))) {
                                            result = String.join("\n", result, forwardText);
                                            couter++;
                                        }
                                    }
                                }
                            }
                        } else {
                            // A source port clause is compared with desPort, because a reply
                            // leaves from the original destination port.
                            if (desPort.equals(jiedian5.replace("eq ", ""))) {
                                if (isInRange(sourceIp, jiedian6)) {
                                    if (jiedian7.equals("''")) {
                                        result = String.join("\n", result, forwardText);
                                        couter++;
                                    } else {
                                        if (sourcePort.equals(jiedian7.replace("eq ", ""))) {
                                            result = String.join("\n", result, forwardText);
                                            couter++;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A specific source in the entry must contain the original destination
                        // address, since replies originate there.
                        if (isInRange(desIp, jiedian4)) {
                            if (jiedian5.equals("''")) {
                                if (jiedian6.equals("any")) {
                                    if (jiedian7.equals("''")) {
                                        result = String.join("\n", result, forwardText);
                                        couter++;
                                    } else {
                                        if (sourcePort.equals(jiedian7.replace("eq ", ""))) {
                                            result = String.join("\n", result, forwardText);
                                            couter++;
                                        }
                                    }
                                } else {
                                    if (isInRange(sourceIp, jiedian6)) {
                                        if (jiedian7.equals("''")) {
                                            result = String.join("\n", result, forwardText);
                                            couter++;
                                        } else {
                                            if (sourcePort.equals(jiedian7.replace("eq ", ""))) {
                                                result = String.join("\n", result, forwardText);
                                                couter++;
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (desPort.equals(jiedian5.replace("eq ", ""))) {
                                    if (isInRange(sourceIp, jiedian6)) {
                                        if (jiedian7.equals("''")) {
                                            result = String.join("\n", result, forwardText);
                                            couter++;
                                        } else {
                                            if (sourcePort.equals(jiedian7.replace("eq ", ""))) {
                                                result = String.join("\n", result, forwardText);
                                                couter++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (jiedian3.equals(xieyi)) {
                    if (jiedian4.equals("any")) {
                        if (jiedian5.equals("''")) {
                            if (jiedian6.equals("any")) {
                                if (jiedian7.equals("''")) {
                                    result = String.join("\n", result, HIT_ACL, forwardText);
                                    couter++;
                                } else {
                                    if (sourcePort.equals(jiedian7.replace("eq ", ""))) {
                                        result = String.join("\n", result, HIT_ACL, forwardText);
                                        couter++;
                                    }
                                }
                            } else {
                                if (isInRange(sourceIp, jiedian6)) {
                                    if (jiedian7.equals("''")) {
                                        result = String.join("\n", result, HIT_ACL, forwardText);
                                        couter++;
                                    } else {
                                        if (sourcePort.equals(jiedian7.replace("eq ", ""))) {
                                            result = String.join("\n", result, HIT_ACL, forwardText);
                                            couter++;
                                        }
                                    }
                                }
                            }
                        } else {
                            if (desPort.equals(jiedian5.replace("eq ", ""))) {
                                if (isInRange(sourceIp, jiedian6)) {
                                    if (jiedian7.equals("''")) {
                                        result = String.join("\n", result, HIT_ACL, forwardText);
                                        couter++;
                                    } else {
                                        if (sourcePort.equals(jiedian7.replace("eq ", ""))) {
                                            result = String.join("\n", result, HIT_ACL, forwardText);
                                            couter++;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (isInRange(desIp, jiedian4)) {
                            if (jiedian5.equals("''")) {
                                if (jiedian6.equals("any")) {
                                    if (jiedian7.equals("''")) {
                                        result = String.join("\n", result, HIT_ACL, forwardText);
                                        couter++;
                                    } else {
                                        if (sourcePort.equals(jiedian7.replace("eq ", ""))) {
                                            result = String.join("\n", result, HIT_ACL, forwardText);
                                            couter++;
                                        }
                                    }
                                } else {
                                    if (isInRange(sourceIp, jiedian6)) {
                                        if (jiedian7.equals("''")) {
                                            result = String.join("\n", result, HIT_ACL, forwardText);
                                            couter++;
                                        } else {
                                            if (sourcePort.equals(jiedian7.replace("eq ", ""))) {
                                                result = String.join("\n", result, HIT_ACL, forwardText);
                                                couter++;
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (desPort.equals(jiedian5.replace("eq ", ""))) {
                                    if (isInRange(sourceIp, jiedian6)) {
                                        if (jiedian7.equals("''")) {
                                            result = String.join("\n", result, HIT_ACL, forwardText);
                                            couter++;
                                        } else {
                                            if (sourcePort.equals(jiedian7.replace("eq ", ""))) {
                                                result = String.join("\n", result, HIT_ACL, forwardText);
                                                couter++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Same not-matched notice, appended when the reverse pass counts zero hits.
            if (couter.equals(0)) {
                result = String.join("\n", result, MISSED_ACL, "'''", REMARK, DENY_ANY,
                        PERMIT_ANY_ANY, BRACKET, REVERSE_TRAFFIC_MATCHING);
            }
        } else {
            // Fallback for when no extended entry matched. Standard entries carry only an address,
            // so each becomes a three-field record of sequence, action and address, with wildcard
            // networks converted to CIDR as in getResult.
            Matcher matcherExtra = ACL_MATCH2.matcher(replace);
            while (matcherExtra.find()) {
                String jieDian1 = matcherExtra.group(1);
                String jieDian2 = matcherExtra.group(2);
                // Splitting group 3 on spaces gives [address, wildcard] for the network form; any
                // and host forms are kept as matched.
                String[] sourceList = matcherExtra.group(3).split(" ");
                String jieDian3 = matcherExtra.group(3);
                if (!sourceList[0].equals("any") && !sourceList[0].equals("host")) {
                    jieDian3 = getJieDian(sourceList);
                }
                // Records reuse the comma format so the loops below can split them the same way.
                jieDian3 = String.join(",", jieDian1, jieDian2, jieDian3);
                result = String.join("\n", result, jieDian3);
                list.add(jieDian3);
            }
            // The header and flow lines match the extended branch, but here ports appear only in
            // these description lines; the matching below uses addresses alone.
            result = String.join("\n", result, "--------------------------START-------------------------------", "ACL格式化成功！！！！！");
            String forward = String.join(",", "协议：", xieyi, "源地址:", sourceIp, "源端口:", sourcePort, "目的地址:"
                    , desIp, "目的端口:", desPort);
            String reverse = String.join(",", "协议：", xieyi, "源地址:", desIp, "源端口:", desPort, "目的地址:"
                    , sourceIp, "目的端口:", sourcePort);
            result = String.join("\n", result, "正向流量:", forward, "反向流量:", reverse);
            Integer couter = 0;
            result = String.join("\n", result, "正向流量匹配:");
            // Forward pass: an entry hits when its address is any or contains sourceIp, and every
            // hit is written after HIT_ACL. Action and protocol are not considered, so a deny
            // entry is reported as a hit as well.
            for (String p : list) {
                String[] split = p.split(",");
                String jiedian1 = split[0];
                String jiedian2 = split[1];
                String jiedian3 = split[2];
                if (jiedian3.equals("any")) {
                    String forwardText = String.join(" ", jiedian1, jiedian2, jiedian3);
                    result = String.join("\n", result, HIT_ACL, forwardText);
                    couter++;
                } else {
                    if (isInRange(sourceIp, jiedian3)) {
                        String forwardText = String.join(" ", jiedian1, jiedian2, jiedian3);
                        result = String.join("\n", result, HIT_ACL, forwardText);
                        couter++;
                    }
                }
            }
            if (couter.equals(0)) {
                result = String.join("\n", result, MISSED_ACL, "'''", REMARK, DENY_ANY,
                        PERMIT_ANY_ANY, BRACKET, REVERSE_TRAFFIC_MATCHING);
            }
            // The reverse pass resets the counter and tests the same entry addresses against desIp
            // instead of sourceIp.
            couter = 0;
            result = String.join("\n", result, REVERSE_TRAFFIC_MATCHING);
            for (String p : list) {
                String[] split = p.split(",");
                String jiedian1 = split[0];
                String jiedian2 = split[1];
                String jiedian3 = split[2];
                if (jiedian3.equals("any")) {
                    String forwardText = String.join(" ", jiedian1, jiedian2, jiedian3);
                    result = String.join("\n", result, HIT_ACL, forwardText);
                    couter++;
                } else {
                    if (isInRange(desIp, jiedian3)) {
                        String forwardText = String.join(" ", jiedian1, jiedian2, jiedian3);
                        result = String.join("\n", result, HIT_ACL, forwardText);
                        couter++;
                    }
                }
            }
            if (couter.equals(0)) {
                result = String.join("\n", result, MISSED_ACL, "'''", REMARK, DENY_ANY,
                        PERMIT_ANY_ANY, BRACKET, REVERSE_TRAFFIC_MATCHING);
            }
        }
        // The report always starts with a newline, because the first line is joined onto an empty
        // string.
        return result;
    }

    private static String getResult(Matcher matcher, List<String> list) {
        String result = "";
        while (matcher.find()) {
            String jieDian1 = matcher.group(1);
            String jieDian2 = matcher.group(2);
            String jieDian3 = matcher.group(3);
            // Splitting on a single space puts host first for the host form and the address first
            // for a network, so only the network form reaches getJieDian.
            String[] sourceList = matcher.group(4).split(" ");
            String jieDian4 = matcher.group(4);
            if (!sourceList[0].equals("any") && !sourceList[0].equals("host")) {
                jieDian4 = getJieDian(sourceList);
            }
            String jieDian5 = matcher.group(5);
            // Optional groups are null when absent, and StringUtils.isEmpty treats null and empty
            // alike.
            if (StringUtils.isEmpty(matcher.group(5))) {
                jieDian5 = "''";
            }
            String[] desList = matcher.group(6).split(" ");
            String jieDian6 = matcher.group(6);
            if (!desList[0].equals("any") && !desList[0].equals("host")) {
                jieDian6 = getJieDian(desList);
            }
            String jieDian7 = matcher.group(7);
            if (StringUtils.isEmpty(matcher.group(7))) {
                jieDian7 = "''";
            }
            jieDian3 = String.join(",", jieDian1, jieDian2, jieDian3, jieDian4, jieDian5, jieDian6, jieDian7);
            result = String.join("\n", result, jieDian3);
            list.add(jieDian3);
        }
        return result;
    }

    private static String getJieDian(String[] sourceList) {
        String[] mask1 = sourceList[1].split("\\.");
        int account = 0;
        String find = "1";
        for (int i = 0; i < mask1.length; i++) {
            // Example: wildcard octet 15 gives 240, binary 11110000, which contributes 4 to the
            // count.
            mask1[i] = String.valueOf(255 - Integer.parseInt(mask1[i]));
            String num = Integer.toBinaryString(Integer.parseInt(mask1[i]));
            int findLen = find.length();
            int index = num.indexOf(find);
            // Each pass cuts the string just after the next 1 and adds one, so the loop runs once
            // per one bit; an octet of 0 has binary '0' and contributes nothing.
            while (StringUtils.contains(num, find)) {
                num = num.substring(index + findLen);
                account++;
                index = num.indexOf(find);
                if (index == -1) {
                    break;
                }
            }
        }
        return caculateNetworkSegment(sourceList[0], account);
    }

    /**
     * Rewrites service names to port numbers by plain substring replacement across the whole text,
     * not just whole words, in the order written. Longer names come before names they contain so
     * they stay intact: ftp-data becomes 20 and tftp becomes 69 before ftp is replaced, daytime
     * goes before time, snmptrap before snmp, and whois before who. Example: 'eq www' becomes 'eq
     * 80'.
     */
    public static String replace(String text) {
        text = text.replace("bgp", "179").replace("chargen", "19").replace("cmd",
                "514").replace("daytime", "13").replace("discard", "9").replace("domain",
                "53").replace("echo", "7").replace("exec", "512").replace("finger",
                "79").replace("ftp-data", "20").replace("tftp", "69").replace("ftp", "21").replace("gopher",
                "70").replace("hostname", "101").replace("ident", "113").replace("irc",
                "194").replace("klogin", "543").replace("kshell", "544").replace("login",
                "513").replace("lpd", "515").replace("nntp", "119").replace("pim-auto-rp",
                "496").replace("pop2", "109").replace("pop3", "110").replace("smtp",
                "25").replace("sunrpc", "111").replace("syslog", "514").replace("tacacs",
                "49").replace("talk", "517").replace("telnet", "23").replace("time",
                "37").replace("uucp", "540").replace("whois", "43").replace("www",
                "80").replace("biff", "512").replace("bootpc", "68").replace("bootps",
                "67").replace("discard", "9").replace("dnsix", "195").replace("domain",
                "53").replace("echo", "7").replace("isakmp", "500").replace("mobile-ip",
                "434").replace("nameserver", "42").replace("netbios-dgm", "138").replace("netbios-ns",
                "137").replace("netbios-ss", "139").replace("ntp", "123").replace("pim-auto-rp",
                "496").replace("rip", "520").replace("snmptrap", "162").replace("snmp", "161").replace("snmptrap",
                "162").replace("sunrpc", "111").replace("syslog", "514").replace("tacacs",
                "49").replace("talk", "517").replace("tftp", "69").replace("time",
                "37").replace("who", "513").replace("xdmcp", "177");
        return text;
    }


    public static String caculateNetworkSegment(String ip, Integer maskBit) throws BusinessException {
        String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d" +
                "|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
        if (!ip.matches(regex)) {
            throw new BusinessException("IP地址不合规范");
        }
        // The digit pattern rejects a negative value, whose text starts with '-', and a null
        // prefix, whose text is 'null', before the range test unboxes it.
        Pattern p = Pattern.compile("[0-9]*");
        Matcher m = p.matcher(String.valueOf(maskBit));
        if (!m.matches() || maskBit <= 0 || maskBit > 32) {
            throw new BusinessException("子网掩码位不合规范");
        }
        List<String> otherBits = new ArrayList<>();
        // Whole octets covered by the prefix are copied unchanged, and the remainder is the number
        // of prefix bits inside the next octet. Example: 17 gives 2 whole octets and 1 extra bit,
        // while 24 gives 3 and 0.
        int intergeBit = maskBit / 8;
        int remainderBit = maskBit % 8;
        List<String> ipBitList = Arrays.asList(ip.split("\\."));
        // Arrays.asList and its subList are fixed-size, so finalResult copies them into an
        // ArrayList that dataHandle can grow.
        List<String> resultList = ipBitList.subList(0, intergeBit);
        List<String> finalResult = new ArrayList<>(resultList);
        dataHandle(remainderBit, resultList, ipBitList, otherBits, finalResult, intergeBit);
        return String.join(".", finalResult) + "/" + maskBit;
    }

    /**
     * Appends the partial octet, if any, and zero octets to finalResult until it holds four;
     * otherBits arrives empty and collects the zero octets.
     */
    private static void dataHandle(int remainderBit, List<String> resultList, List<String> ipBitList,
                                   List<String> otherBits, List<String> finalResult, int intergeBit) {
        if (remainderBit == 0) {
            for (int i = resultList.size(); i < ipBitList.size(); i++) {
                otherBits.add("0");
            }
            if (!otherBits.isEmpty()) {
                finalResult.addAll(otherBits);
            }
        } else {
            // The octet that straddles the prefix boundary, at index intergeBit, which is at most
            // 3 here because a nonzero remainder means the prefix is below 32.
            Integer remainBit = Integer.parseInt(ipBitList.subList(intergeBit, intergeBit + 1).get(0));
            // Zeros follow only when the partial octet is not the last one; for a prefix of 25 to
            // 31, resultList already holds three octets and nothing is padded.
            if (resultList.size() < 3) {
                for (int i = intergeBit + 1; i < 4; i++) {
                    otherBits.add("0");
                }
            }
            // The octet is written in binary, read back as a decimal number, and zero-padded to
            // eight digits, which left-pads the bit string. Example: 5 becomes '101', then 101,
            // then '00000101'.
            String binaryString = Integer.toBinaryString(remainBit);
            String newString = String.format("%08d", Integer.parseInt(binaryString));
            // Keeps the top remainderBit bits and shifts them back into place, zeroing the rest.
            // Example: 130 is 10000010; with 1 bit this keeps '1', shifts it to 10000000, and
            // gives 128.
            String resultString = newString.substring(0, remainderBit);
            int resultStringInteger = Integer.parseInt(resultString, 2);
            String leftMoveResultBinary = Integer.toBinaryString(resultStringInteger << (8 - remainderBit));
            String leftMoveResultInteger = String.format("%08d", Integer.parseInt(leftMoveResultBinary));
            // The second padding leaves the value unchanged; parsing in base 2 turns the bit
            // string back into the octet number.
            int finRemainderInteger = Integer.parseInt(leftMoveResultInteger, 2);
            finalResult.add(String.valueOf(finRemainderInteger));
            if (!otherBits.isEmpty()) {
                finalResult.addAll(otherBits);
            }
        }
    }

    /**
     * Tests whether ip falls inside cidr, which may be any, a host form, or a network/prefix
     * string like those built by caculateNetworkSegment. The host form is an exact text comparison
     * after trimming; the network form compares the two addresses with the bits past the prefix
     * masked off. Outside the any and host cases, ip must be four dot-separated integers, or
     * Integer.parseInt throws.
     */
    public static boolean isInRange(String ip, String cidr) {
        if ("any".equals(cidr)) {
            return true;
        }
        if (StringUtils.contains(cidr, "host")) {
            if (StringUtils.trim(StringUtils.substringAfter(cidr, "host")).equals(ip)) {
                return true;
            }
            return false;
        }
        // Octets are packed big-endian into one int; a first octet above 127 sets the sign bit,
        // which does no harm because only equality of the masked values is tested.
        String[] ips = ip.split("\\.");
        int ipAddr = (Integer.parseInt(ips[0]) << 24)
                | (Integer.parseInt(ips[1]) << 16)
                | (Integer.parseInt(ips[2]) << 8) | Integer.parseInt(ips[3]);
        int type = Integer.parseInt(cidr.replaceAll(".*/", ""));
        // For a prefix of 32 the shift is 0 and the mask keeps every bit, so only the identical
        // address matches.
        int mask = 0xFFFFFFFF << (32 - type);
        String cidrIp = cidr.replaceAll("/.*", "");
        String[] cidrIps = cidrIp.split("\\.");
        int cidrIpAddr = (Integer.parseInt(cidrIps[0]) << 24)
                | (Integer.parseInt(cidrIps[1]) << 16)
                | (Integer.parseInt(cidrIps[2]) << 8)
                | Integer.parseInt(cidrIps[3]);

        return (ipAddr & mask) == (cidrIpAddr & mask);
    }
}
