/*
 * Reads and writes LLM model configuration rows through LlmModelMapper and turns a chosen row into
 * an LLMClient through LLMClientFactory. The default model is the active row flagged is_default,
 * or else the active row with the lowest id. Writes run in transactions. Any write that sets the
 * default flag first clears every existing flag, so the new row ends up as the only default. After
 * each write, LLMClientFactory's cache is cleared, either whole or for one id.
 */
package com.valbetix.generation.service;

import com.valbetix.generation.client.LLMClient;
import com.valbetix.generation.client.LLMClientFactory;
import com.valbetix.generation.entity.LlmModel;
import com.valbetix.generation.mapper.LlmModelMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 大模型配置服务
 */
@Service
public class LlmModelService {

    private static final Logger log = LoggerFactory.getLogger(LlmModelService.class);

    @Autowired
    private LlmModelMapper llmModelMapper;

    /**
     * 获取默认模型配置
     */
    public LlmModel getDefaultModel() {
        LlmModel model = llmModelMapper.selectDefault();
        // selectDefault needs both is_active=1 and is_default=1, so a default that has been
        // deactivated also falls through to this fallback.
        if (model == null) {
            // 如果没有设置默认模型，取第一个启用的模型
            LambdaQueryWrapper<LlmModel> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(LlmModel::getIsActive, 1)
                   .orderByAsc(LlmModel::getId)
                   .last("LIMIT 1");
            // Yields null when no model is active; the appended LIMIT 1 ensures selectOne sees at
            // most one row.
            model = llmModelMapper.selectOne(wrapper);
        }
        return model;
    }

    /**
     * 根据ID获取模型配置
     */
    public LlmModel getById(Long id) {
        return llmModelMapper.selectById(id);
    }

    /**
     * 获取默认的LLM客户端
     */
    public LLMClient getDefaultClient() {
        LlmModel model = getDefaultModel();
        if (model == null) {
            log.error("没有可用的默认大模型配置");
            // Callers get null rather than an exception and must check for it.
            return null;
        }
        return LLMClientFactory.createClient(model);
    }

    /**
     * 根据模型ID获取LLM客户端
     */
    public LLMClient getClientById(Long modelId) {
        LlmModel model = llmModelMapper.selectById(modelId);
        // Unlike the default path, this path explicitly rejects a model whose is_active is not 1,
        // even though the row exists.
        if (model == null || model.getIsActive() != 1) {
            log.error("模型不存在或未启用: id={}", modelId);
            return null;
        }
        return LLMClientFactory.createClient(model);
    }

    /**
     * 分页列表
     */
    public Page<LlmModel> list(int page, int size) {
        Page<LlmModel> pageParam = new Page<>(page, size);
        LambdaQueryWrapper<LlmModel> wrapper = new LambdaQueryWrapper<>();
        wrapper.orderByDesc(LlmModel::getCreatedAt);
        return llmModelMapper.selectPage(pageParam, wrapper);
    }

    /**
     * 获取所有启用的模型列表
     */
    public List<LlmModel> listActive() {
        LambdaQueryWrapper<LlmModel> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LlmModel::getIsActive, 1)
               .orderByDesc(LlmModel::getIsDefault);
        return llmModelMapper.selectList(wrapper);
    }

    /**
     * 添加模型配置
     */
    @Transactional
    public void add(LlmModel model) {
        // 如果设置为默认，先清除其他默认标记
        if (model.getIsDefault() != null && model.getIsDefault() == 1) {
            // This runs inside the same transaction as the insert, so a failed insert also rolls
            // back the cleared flags.
            llmModelMapper.clearDefault();
        }
        llmModelMapper.insert(model);
        // 清除客户端缓存
        LLMClientFactory.clearCache();
    }

    /**
     * 更新模型配置
     */
    @Transactional
    public void update(LlmModel model) {
        // 如果设置为默认，先清除其他默认标记
        if (model.getIsDefault() != null && model.getIsDefault() == 1) {
            llmModelMapper.clearDefault();
        }
        llmModelMapper.updateById(model);
        // 清除客户端缓存
        LLMClientFactory.clearCache(model.getId());
    }

    /**
     * 删除模型配置
     */
    @Transactional
    public void delete(Long id) {
        llmModelMapper.deleteById(id);
        LLMClientFactory.clearCache(id);
    }

    /**
     * 设为默认模型
     */
    @Transactional
    public void setDefault(Long id) {
        // 清除所有默认标记
        llmModelMapper.clearDefault();
        // 设置新的默认
        LlmModel model = new LlmModel();
        model.setId(id);
        model.setIsDefault(1);
        // The update entity carries only the id and the flag, so a missing id leaves no row
        // flagged as default.
        llmModelMapper.updateById(model);
        // The whole cache is cleared because the model chosen as default has changed.
        LLMClientFactory.clearCache();
    }

    /**
     * 启用/禁用模型
     */
    @Transactional
    public void toggleActive(Long id) {
        LlmModel model = llmModelMapper.selectById(id);
        if (model == null) return;
        // Any value other than 1 becomes 1; only 1 flips to 0.
        model.setIsActive(model.getIsActive() == 1 ? 0 : 1);
        llmModelMapper.updateById(model);
        LLMClientFactory.clearCache(id);
    }
}
