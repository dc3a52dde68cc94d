// Interval collection: intervalCollect(cmd, times, seconds) queues a command to run `times` times,
// `seconds` apart; the engine calls checkAndRunIntervalQueue() after each command and
// finalCheckAndRunIntervalQueue() at the end, which waits for and runs everything still queued.
var __intervalQueue__ = [];
function intervalCollect(cmd, times, seconds) { __intervalQueue__.push({cmd: cmd, left: times || 1, interval: (seconds || 0) * 1000, next: 0}); }
function __runDue__(now) {
    for (var i = 0; i < __intervalQueue__.length; i++) {
        var item = __intervalQueue__[i];
        if (item.left > 0 && item.next <= now) { executeWithTag(item.cmd); item.left--; item.next = now + item.interval; }
    }
    __intervalQueue__ = __intervalQueue__.filter(function (item) { return item.left > 0; });
}
function checkAndRunIntervalQueue() { __runDue__(new Date().getTime()); }
function finalCheckAndRunIntervalQueue() {
    while (__intervalQueue__.length > 0) {
        var now = new Date().getTime();
        var next = Math.min.apply(null, __intervalQueue__.map(function (item) { return item.next; }));
        if (next > now) { crt.Sleep(next - now); }
        __runDue__(new Date().getTime());
    }
}
