/*
 * Keyed pool of compiled inspectors, with one key per template id. Borrowing first takes a
 * returned inspector for that template; otherwise it loads the template and compiles a new one.
 * Returning files the inspector's index in that template's queue and the inspector itself in a
 * cache bounded by size and time. A queue holds only indexes, so entries the cache has evicted or
 * expired leave stale indexes that borrowing skips and cleanup removes. The read/write lock lets
 * borrowers poll in parallel, while returns, cleanup and invalidatePool each run alone.
 */
package com.prirarix.pctool.plugins.device.inspect.misc;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.feature.PreCompiledInspector;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.TemplateExtUtil;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.script.ScriptException;

import org.apache.commons.pool.BaseKeyedObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 预编译检测器池子
 */
public class PreCompliedInspectorPool extends BaseKeyedObjectPool<String, PreCompiledInspector> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PreCompliedInspectorPool.class);

    /**
     * Holds returned inspectors by index, at most 24 of them. Each is dropped after 180 seconds
     * without access, or after 1 second when the debug property is true.
     */
    private final Cache<Integer, PreCompiledInspector> cachedMap;

    /**
     * templateId -> templateQueue
     */
    private final Map<String, Deque<Integer>> templateQueue;
    /**
     * The read lock guards polling of the queues; the write lock guards every change to the queue
     * map or the cache contents.
     */
    private final ReadWriteLock readWriteLock;

    private PreCompliedInspectorPool() {
        int duration = Boolean.parseBoolean(System.getProperty("debug", "false")) ? 1 : 180;
        this.cachedMap = CacheBuilder.newBuilder()
                .maximumSize(24)
                .expireAfterAccess(duration, TimeUnit.SECONDS)
                .build();
        this.templateQueue = new HashMap<>();
        this.readWriteLock = new ReentrantReadWriteLock();
    }

    /**
     * 1. 尝试从指定模版的队列中获取一个
     * 2. 如果队列没有名额，拉取模版并重新编译
     *
     * @param templateId 模版ID
     * @return 返回编译后的检测器，模版不存在时返回null
     * @throws Exception 加载或编译失败时抛出
     */
    @Override
    public PreCompiledInspector borrowObject(String templateId) throws Exception {
        // A cached inspector is reused as it is. Otherwise a fresh one is compiled below, and it
        // joins the pool only when it is returned.
        PreCompiledInspector poll = this.tryPollCache(templateId);
        if (poll != null) {
            return poll;
        }

        Optional<TemplateDto> optional = TemplateBsonDataLoader.getInstance().getTemplateById(templateId);
        if (!optional.isPresent()) {
            // A template id unknown to the loader yields null rather than an exception.
            return null;
        }

        TemplateDto templateDto = optional.get();
        String driverScript = templateDto.getDriverEntry().getScript();
        List<CmdFeature> featureList = TemplateExtUtil.featureEntry2CmdFeature(templateDto);
        return new PooledInspector(templateId, driverScript, featureList);
    }

    /**
     * 返回并回收检测器
     *
     * @param templateId 模版 Id
     * @param inspector  被借出的检测器
     */
    @Override
    public void returnObject(String templateId, PreCompiledInspector inspector) {
        LOGGER.info("Recycle objects: {}, {}", templateId, inspector);
        if (!(inspector instanceof PooledInspector)) {
            return;
        }

        // An inspector returned under another template id is refused, so a queue never holds
        // another template's index.
        if (!Objects.equals(((PooledInspector) inspector).getKey(), templateId)) {
            throw new IllegalArgumentException(DeviceNLSMessage.device_inspector_no_match_template);
        }

        Lock writeLock = this.readWriteLock.writeLock();
        try {
            writeLock.lock();
            PooledInspector pooledInspector = ((PooledInspector) inspector);
            this.templateQueue.computeIfAbsent(templateId, key -> new ArrayDeque<>()).add(pooledInspector.index);
            // Adding can push the cache past 24 entries and evict another inspector, whose index
            // then stays stale in its queue until it is skipped or cleaned.
            this.cachedMap.put(pooledInspector.index, pooledInspector);
        } finally {
            writeLock.unlock();
        }

    }

    /**
     * 作废一个检测器，重置其绑定
     */
    @Override
    public void invalidateObject(String templateId, PreCompiledInspector inspector) {
        if (!(inspector instanceof PooledInspector)) {
            return;
        }

        PooledInspector pooledInspector = ((PooledInspector) inspector);
        if (!Objects.equals(pooledInspector.getKey(), templateId)) {
            throw new IllegalArgumentException(DeviceNLSMessage.device_inspector_no_match_template);
        }

        // Only the inspector's bindings are reset; its queue index and cache entry are left as
        // they are.
        pooledInspector.resetBindings();
    }

    /**
     * 尝试从缓存中获取一个可用的检测器
     */
    private PreCompiledInspector tryPollCache(String key) {
        Lock readLock = this.readWriteLock.readLock();
        try {
            readLock.lock();
            Deque<Integer> indexes = this.templateQueue.get(key);
            if (indexes == null) {
                return null;
            }

            // Several threads may hold the read lock at once, so polling each deque is serialised
            // on the deque itself.
            synchronized (indexes) {
                Integer index;
                // Takes the newest index first and discards stale ones. With queue [3, 7] where 7
                // has expired, 7 is dropped and inspector 3 is returned. The taken inspector's
                // cache entry is not removed.
                while ((index = indexes.pollLast()) != null) {
                    PreCompiledInspector inspector = this.cachedMap.getIfPresent(index);
                    if (inspector != null) {
                        return inspector;
                    }
                }
            }
        } finally {
            readLock.unlock();
        }
        return null;
    }

    /**
     * 释放池中所有的缓存
     */
    public void invalidatePool() {
        Lock writeLock = this.readWriteLock.writeLock();
        try {
            writeLock.lock();
            this.templateQueue.clear();
            this.cachedMap.invalidateAll();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 清理无效的检测器队列索引
     */
    public void cleanup() {
        // Pending expiry is forced first, so the cache map holds only live entries before the
        // queues are pruned.
        Lock writeLock = this.readWriteLock.writeLock();
        try {
            writeLock.lock();
            this.cachedMap.cleanUp();
            // 拿到所有有效的索引
            List<String> emptyKeys = null;
            ConcurrentMap<Integer, PreCompiledInspector> map = this.cachedMap.asMap();
            for (Map.Entry<String, Deque<Integer>> entry : this.templateQueue.entrySet()) {
                String k = entry.getKey();
                Deque<Integer> v = entry.getValue();
                v.removeIf(it -> !map.containsKey(it));
                if (v.isEmpty()) {
                    if (emptyKeys == null) {
                        emptyKeys = new ArrayList<>();
                    }
                    emptyKeys.add(k);
                }
            }
            if (emptyKeys != null) {
                // Empty keys are removed after the loop, because removing them during the entry
                // iteration would break it.
                emptyKeys.forEach(templateQueue::remove);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Lazy holder idiom: the pool is built on the first instance call, and class initialisation
     * runs that creation only once.
     */
    public static PreCompliedInspectorPool instance() {
        return SingletonHolder.POOL;
    }

    private static class SingletonHolder {
        static final PreCompliedInspectorPool POOL = new PreCompliedInspectorPool();
    }

    private static class PooledInspector extends PreCompiledInspector {
        /**
         * Shared by all templates, so indexes are unique across the whole pool, starting at 1.
         */
        private static final AtomicInteger INDEX_SEQ = new AtomicInteger(0);
        private final String key;
        private final Integer index;

        public PooledInspector(String key, String driverScript, List<CmdFeature> features) throws IOException, ScriptException {
            super(driverScript, features);
            this.key = key;
            // Assigned after the super constructor, so a compile failure consumes no index.
            index = INDEX_SEQ.incrementAndGet();
        }

        public String getKey() {
            return key;
        }

        public Integer getIndex() {
            return index;
        }
    }
}
