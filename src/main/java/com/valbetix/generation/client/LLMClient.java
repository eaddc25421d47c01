/*
 * Abstracts one configured language model: two text-generation calls capped by a token limit, an
 * embedding call, and access to the model settings behind the client.
 */
package com.valbetix.generation.client;

import com.valbetix.generation.entity.LlmModel;

import java.util.List;

/**
 * 大模型客户端
 */
public interface LLMClient {

    /**
     * 以 prompt 作为唯一的用户消息生成文本
     */
    String generate(String prompt, int maxTokens);

    /**
     * 系统提示词非空时作为 system 消息，其后是用户消息
     */
    String generate(String systemPrompt, String userPrompt, int maxTokens);

    /**
     * 生成文本向量，模型不支持时返回空列表
     */
    List<Double> embed(String text);

    LlmModel getModel();
}
