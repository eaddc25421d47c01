/*
 * Request body for the embedding endpoint; text that is null, empty or only whitespace is rejected
 * with "text不能为空".
 */
package com.valbetix.generation.controller;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * Embedding 请求
 */
@Data
public class EmbedRequest {

    @NotBlank(message = "text不能为空")
    private String text;
}
