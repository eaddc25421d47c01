/*
 * Maps one row of llm_models: the provider and model name, both required when the body is
 * validated, plus the endpoint base URL, the API key, and integer active and default flags.
 */
package com.valbetix.generation.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 大模型配置
 */
@Data
@TableName("llm_models")
public class LlmModel {

    @TableId(type = IdType.AUTO)
    private Long id;

    @NotBlank(message = "provider不能为空")
    private String provider;

    @NotBlank(message = "modelName不能为空")
    private String modelName;

    private String baseUrl;

    private String apiKey;

    private Integer isActive;

    /**
     * The tests expect at most one row to hold 1 here at any time.
     */
    private Integer isDefault;

    private LocalDateTime createdAt;
}
