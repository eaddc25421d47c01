/*
 * Talks to an OpenAI-compatible HTTP API. generate builds a chat message list and posts it to
 * baseUrl plus "/chat/completions"; embed posts the text to baseUrl plus "/embeddings". Both go
 * through post, which sends the model's API key as a bearer token. Chat text is read from the
 * first choice's message content, and the vector from the first data item. Generation errors reach
 * the caller, while embedding errors are logged and become an empty list.
 */
package com.valbetix.generation.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.valbetix.generation.entity.LlmModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

/**
 * 通义千问客户端（OpenAI 兼容接口）
 */
public class QianwenLLMClient implements LLMClient {

    private static final Logger log = LoggerFactory.getLogger(QianwenLLMClient.class);

    private final LlmModel model;

    /**
     * Each client owns its own RestTemplate with default settings.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    public QianwenLLMClient(LlmModel model) {
        this.model = model;
    }

    @Override
    public String generate(String prompt, int maxTokens) {
        return generate(null, prompt, maxTokens);
    }

    @Override
    public String generate(String systemPrompt, String userPrompt, int maxTokens) {
        List<Map<String, String>> messages = new ArrayList<>();
        // A null or empty system prompt is dropped, leaving only the user message. A
        // whitespace-only one such as " " is still sent.
        if (systemPrompt != null && !systemPrompt.isEmpty()) {
            messages.add(Map.of("role", "system", "content", systemPrompt));
        }
        // Map.of rejects null values, so a null userPrompt throws here before any request is made.
        messages.add(Map.of("role", "user", "content", userPrompt));
        JsonNode response = post("/chat/completions",
                Map.of("model", model.getModelName(), "messages", messages, "max_tokens", maxTokens));
        // path() never yields null, so a reply without choices gives an empty string rather than
        // an exception.
        return response.path("choices").path(0).path("message").path("content").asText();
    }

    @Override
    public List<Double> embed(String text) {
        List<Double> embedding = new ArrayList<>();
        try {
            JsonNode response = post("/embeddings", Map.of("model", model.getModelName(), "input", text));
            // A reply without data leaves the list empty. The test stub's [0.6,0.8] gives two
            // entries.
            response.path("data").path(0).path("embedding").forEach(v -> embedding.add(v.asDouble()));
        } catch (Exception e) {
            log.warn("Embedding 调用失败: model={}, error={}", model.getModelName(), e.getMessage());
        }
        return embedding;
    }

    @Override
    public LlmModel getModel() {
        return model;
    }

    private JsonNode post(String path, Map<String, Object> body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(model.getApiKey());
        return restTemplate.postForObject(model.getBaseUrl() + path, new HttpEntity<>(body, headers), JsonNode.class);
    }
}
