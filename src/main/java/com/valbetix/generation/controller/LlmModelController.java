/*
 * Provides admin REST endpoints for stored LLM model records, mostly passing straight through to
 * LlmModelService. Listing converts the service's MyBatis-Plus page into the shared PageResult
 * shape. The connection test builds a fresh client from the stored record with LLMClientFactory,
 * sends a tiny prompt and reports the reply and the elapsed time.
 */
package com.valbetix.generation.controller;

import com.valbetix.common.result.PageResult;
import com.valbetix.common.result.Result;
import com.valbetix.generation.client.LLMClient;
import com.valbetix.generation.client.LLMClientFactory;
import com.valbetix.generation.entity.LlmModel;
import com.valbetix.generation.service.LlmModelService;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * LLM 模型管理控制器
 */
@Validated
@RestController
@RequestMapping("/api/v1/generation/llm-models")
public class LlmModelController {

    private static final Logger log = LoggerFactory.getLogger(LlmModelController.class);

    @Autowired
    private LlmModelService llmModelService;

    @GetMapping("/default")
    public Result<LlmModel> getDefault() {
        return Result.success(llmModelService.getDefaultModel());
    }

    @GetMapping("/active")
    public Result<List<LlmModel>> listActive() {
        return Result.success(llmModelService.listActive());
    }

    @GetMapping
    public Result<PageResult<LlmModel>> list(
            @RequestParam(defaultValue = "1") @Min(1) int page,
            @RequestParam(defaultValue = "20") @Min(1) int size) {
        Page<LlmModel> result = llmModelService.list(page, size);
        // The page fields are longs on the MyBatis-Plus side and are narrowed to int for
        // PageResult; the total stays a long.
        return Result.success(PageResult.of((int) result.getCurrent(), (int) result.getSize(), 
                result.getTotal(), result.getRecords()));
    }

    @GetMapping("/{id}")
    public Result<LlmModel> getById(@PathVariable Long id) {
        return Result.success(llmModelService.getById(id));
    }

    @PostMapping
    public Result<String> add(@RequestBody @Validated LlmModel model) {
        llmModelService.add(model);
        return Result.success("添加成功");
    }

    @PutMapping("/{id}")
    public Result<String> update(@PathVariable Long id, @RequestBody @Validated LlmModel model) {
        // The path id overwrites any id in the body, so the path alone picks which record is
        // updated.
        model.setId(id);
        llmModelService.update(model);
        return Result.success("更新成功");
    }

    @DeleteMapping("/{id}")
    public Result<String> delete(@PathVariable Long id) {
        llmModelService.delete(id);
        return Result.success("删除成功");
    }

    @PutMapping("/{id}/default")
    public Result<String> setDefault(@PathVariable Long id) {
        llmModelService.setDefault(id);
        return Result.success("已设置为默认模型");
    }

    @PutMapping("/{id}/toggle")
    public Result<String> toggleActive(@PathVariable Long id) {
        llmModelService.toggleActive(id);
        return Result.success("状态切换成功");
    }

    /**
     * 测试模型连接有效性
     */
    @PostMapping("/{id}/test")
    public Result<Map<String, Object>> testConnection(@PathVariable Long id) {
        LlmModel model = llmModelService.getById(id);
        if (model == null) {
            return Result.fail("模型不存在");
        }

        // Builds a client directly from this record instead of asking the service for one, so the
        // test covers exactly the chosen model.
        LLMClient client = LLMClientFactory.createClient(model);
        if (client == null) {
            return Result.fail("无法创建客户端，请检查提供商配置");
        }

        long startTime = System.currentTimeMillis();
        try {
            // Asks for a one-word reply with a 10-token limit to keep the test cheap; a null or
            // empty reply counts as a failure.
            String result = client.generate("请回复一个字：OK", 10);
            if (result == null || result.isEmpty()) {
                return Result.fail("模型连接失败：返回内容为空");
            }

            Map<String, Object> data = new HashMap<>();
            data.put("provider", model.getProvider());
            data.put("modelName", model.getModelName());
            // The elapsed time covers only the generate call, since startTime is taken after the
            // client is created.
            data.put("elapsedMs", System.currentTimeMillis() - startTime);
            data.put("response", result.trim());
            return Result.success(data);
        } catch (Exception e) {
            log.error("模型连接测试失败: id={}, provider={}", id, model.getProvider(), e);
            return Result.fail("模型连接失败：" + e.getMessage());
        }
    }
}
