/*
 * Hands out one client per model id from a shared concurrent cache and builds a Qianwen client on
 * first request. Any other provider gets null, so callers must check the result.
 */
package com.valbetix.generation.client;

import com.valbetix.generation.entity.LlmModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按模型配置创建 LLM 客户端，按模型ID缓存
 */
public class LLMClientFactory {

    private static final Map<Long, LLMClient> CACHE = new ConcurrentHashMap<>();

    private LLMClientFactory() {
    }

    /**
     * 不支持的提供商返回 null
     */
    public static LLMClient createClient(LlmModel model) {
        // The provider match ignores case, so "Qianwen" and "QIANWEN" both qualify.
        if (!"qianwen".equalsIgnoreCase(model.getProvider())) {
            return null;
        }
        // A cached client keeps the LlmModel object it was first built with. After a model's key,
        // URL or name changes, its entry must be removed with clearCache(id), or later calls keep
        // using the old settings.
        return CACHE.computeIfAbsent(model.getId(), id -> new QianwenLLMClient(model));
    }

    public static void clearCache() {
        CACHE.clear();
    }

    public static void clearCache(Long id) {
        CACHE.remove(id);
    }
}
