package com.valbetix.generation.mapper;

import com.valbetix.generation.entity.LlmModel;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 大模型配置Mapper
 */
@Mapper
public interface LlmModelMapper extends BaseMapper<LlmModel> {

    /**
     * 查询默认模型
     */
    @Select("SELECT * FROM llm_models WHERE is_active = 1 AND is_default = 1 LIMIT 1")
    LlmModel selectDefault();

    /**
     * 清除所有默认标记
     */
    @Update("UPDATE llm_models SET is_default = 0 WHERE is_default = 1")
    int clearDefault();
}
