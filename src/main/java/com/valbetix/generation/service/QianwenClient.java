/*
 * Generates text through whatever model LlmModelService currently reports as the default. The
 * client is resolved on every call, so a change of default applies to the next request.
 */
package com.valbetix.generation.service;

import com.valbetix.generation.client.LLMClient;
import com.valbetix.generation.entity.LlmModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 通过默认模型生成文本，没有可用模型时返回 null
 */
@Service
public class QianwenClient {

    @Autowired
    private LlmModelService llmModelService;

    public String generate(String prompt, int maxTokens) {
        return generate(null, prompt, maxTokens);
    }

    public String generate(String system, String prompt, int maxTokens) {
        LLMClient client = llmModelService.getDefaultClient();
        // A null client gives a null result instead of an error, so callers must check for it.
        return client != null ? client.generate(system, prompt, maxTokens) : null;
    }

    public LlmModel getCurrentModel() {
        return llmModelService.getDefaultModel();
    }
}
