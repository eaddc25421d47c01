/*
 * Request body for the free-form generation endpoint; prompt must be non-blank, and maxTokens is
 * 500 unless given.
 */
package com.valbetix.generation.controller;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 生成请求
 */
@Data
public class GenerateRequest {

    private String system;

    @NotBlank(message = "prompt不能为空")
    private String prompt;

    private Integer maxTokens = 500;
}
