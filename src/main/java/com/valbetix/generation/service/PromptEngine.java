/*
 * Builds Chinese-language prompt strings for a language model that suggests sales reply scripts.
 * The system prompt holds the chat history, an optional staff name and strict output rules. The
 * user prompts add labelled sections for profile, recent dialogue, stage, intent, reference
 * utterances and the latest message. Every method is stateless and only concatenates text.
 */
package com.valbetix.generation.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PromptEngine {

    private static final Logger log = LoggerFactory.getLogger(PromptEngine.class);

    
    /**
     * Writes the parts in a fixed order: role line, optional name rule, history, INTERNAL/EXTERNAL
     * legend, hidden-analysis instructions, output rules, then format examples. chatHistoryContext
     * is appended as is, so null becomes the literal text "null".
     */
    public String buildSystemPrompt(String chatHistoryContext, String staffName) {
        StringBuilder sb = new StringBuilder();
        sb.append("资深销售教练，仅输出符合规范的 3 条推荐回复话术，全程禁止输出任何对话分析、客户判断、前置解读、总结说明文字，任何分析类文字一律不写，正文只保留 3 条话术条目。\n");
        // 注入销售人员真实名字
        if (staffName != null && !staffName.isEmpty()) {
            sb.append("## 重要约束\n");
            sb.append("你的名字是「").append(staffName).append("」，在回复中如果需要自称或介绍自己，必须使用这个名字，绝对禁止编造任何其他名字（如小王、小李、小张等）。\n");
        }
        sb.append("## 对话历史\n");
        sb.append(chatHistoryContext);
        sb.append("\n");
        sb.append("## 说明\n");
        sb.append("其中INTERNAL表示销售，EXTERNAL表示客户\n ");
        sb.append("## 内置分析逻辑（仅 AI 内部运算，绝对不能打印 / 展示出来）\n");
        sb.append("内部自动完成 5 项分析，仅用于生成话术，不对外输出：1. 客户意图；2. 情绪状态；3. 购买阶段；4. 关键信号；5. 未解决问题\n");
        sb.append("## 硬性输出铁律（违规判定：出现任何分析文字直接不合格）\n");
        sb.append("禁止输出：客户情况总结、对话解读、阶段判断、需求分析、前置铺垫、过渡介绍、标题说明、总述段落；\n");
        sb.append("全文只能存在 3 条话术条目，除此以外无任何文字，不能加开头、结尾、备注类语句；\n");
        sb.append("每条话术固定三要素，缺一不可：完整话术文本、预期效果、INTERNAL 语气；\n");
        sb.append("单条话术文本≤100 字，整体风格专业、自然、有温度。\n");
        // 固定格式强制约束
        sb.append("## 单条话术固定格式（严格遵守，不改动结构）\n");
        sb.append("1、李先生您好，这个产品标准版 9800/年。不过不同企业的需求差别很大，方便说一下您这边大概的使用场景和人数吗？我可以帮您推荐最合适的版本，避免买多了浪费。\n");
        sb.append("2、价格方面我先给您一个参考——标准版 9800/年。上周有个和您同行做电商的客户，用了我们系统后客服效率提升了 40%。要不我发一份他们的使用案例给您看看？\n");
        return sb.toString();
    }
    
    
    public String buildUserPrompt(String message, String context, String customerProfile, 
            String conversationContext, String referenceUtterances, 
            String intent, String stage, String stageLabel, String intentLabel) {
        StringBuilder sb = new StringBuilder();
        
        if (customerProfile != null && !customerProfile.isEmpty()) {
            sb.append("【学员画像】\n").append(customerProfile).append("\n\n");
        }
        
        // Prefers conversationContext over context. For example, conversationContext "" and
        // context "A: hi" give the history "A: hi". If both are empty, the section is omitted.
        String history = null;
        if (conversationContext != null && !conversationContext.isEmpty()) {
            history = conversationContext;
        } else if (context != null && !context.isEmpty()) {
            history = context;
        }
        if (history != null && !history.isEmpty()) {
            sb.append("【最近对话】\n").append(history).append("\n\n");
        }
        
        // A non-empty label wins, otherwise the raw code is shown. If both label and code are
        // null, StringBuilder writes "null".
        String stageDisplay = stageLabel != null && !stageLabel.isEmpty() ? stageLabel : stage;
        String intentDisplay = intentLabel != null && !intentLabel.isEmpty() ? intentLabel : intent;
        sb.append("【当前阶段】").append(stageDisplay).append("\n");
        sb.append("【学员意图】").append(intentDisplay).append("\n\n");
        
        if (referenceUtterances != null && !referenceUtterances.isEmpty()) {
            sb.append("【参考话术风格】（学习以下话术的表达方式，不要照搬内容）\n");
            sb.append(referenceUtterances).append("\n\n");
        }
        
        // The message is put in quotes without escaping, so any quotes inside it pass through
        // unchanged.
        sb.append("学员最新消息：\"").append(message).append("\"\n\n");
        sb.append("请直接生成回复内容，不要加任何前缀、标记或解释。");
        
        return sb.toString();
    }


    
    /**
     * Returns the system prompt at index 0 and an empty user prompt at index 1, so the history is
     * carried only by the system message.
     */
    public String[] buildUtterancePrompt(String chatHistoryContext, String staffName) {
        String system = buildSystemPrompt(chatHistoryContext, staffName);
        String user = "";
        return new String[]{system, user};
    }

    
    /**
     * Builds one self-contained prompt with a fixed advisor persona in place of a staff name. It
     * then adds the same sections as buildUserPrompt, followed by a 150-250 character reply brief.
     */
    public String buildUtterancePromptLegacy(String message, String context, String customerProfile, 
            String conversationContext, String referenceUtterances, 
            String intent, String stage, String stageLabel, String intentLabel) {
        StringBuilder sb = new StringBuilder();
        sb.append("你叫「小星」，是星河学苑（CG美术培训）的资深课程顾问，从业8年。");
        sb.append("星河学苑专注CG数字艺术教育10年，累计培养8000+学员。6大校区：上海、西安、厦门、武汉、青岛、合肥。\n\n");
        
        if (customerProfile != null && !customerProfile.isEmpty()) {
            sb.append("【学员画像】\n").append(customerProfile).append("\n\n");
        }
        
        if (conversationContext != null && !conversationContext.isEmpty()) {
            sb.append("【最近对话】\n").append(conversationContext).append("\n\n");
        } else if (context != null && !context.isEmpty()) {
            sb.append("【最近对话】\n").append(context).append("\n\n");
        }
        
        String stageDisplay = stageLabel != null && !stageLabel.isEmpty() ? stageLabel : stage;
        String intentDisplay = intentLabel != null && !intentLabel.isEmpty() ? intentLabel : intent;
        sb.append("【当前阶段】").append(stageDisplay).append("\n");
        sb.append("【学员意图】").append(intentDisplay).append("\n\n");
        
        if (referenceUtterances != null && !referenceUtterances.isEmpty()) {
            sb.append("【参考话术】\n").append(referenceUtterances).append("\n\n");
        }
        
        sb.append("学员最新消息：\"").append(message).append("\"\n\n");
        
        sb.append("请生成一段自然、专业、有说服力的回复。要求：\n");
        sb.append("1. 称呼学员姓名，结合其具体情况给针对性建议\n");
        sb.append("2. 语气自然亲切，像微信聊天，不要机械\n");
        sb.append("3. 适当用数据或案例增强说服力，点到为止\n");
        sb.append("4. 150-250字，简洁有力\n");
        sb.append("5. 直接输出回复内容，不要加任何前缀或解释");
        
        return sb.toString();
    }
    
    /**
     * Refers to "the conversation above" without including it, so it relies on a system message
     * that already carries the history.
     */
    public String buildMultiStyleUserPrompt(String staffName) {
        StringBuilder sb = new StringBuilder();
        // 注入真实名字，防止 AI 编造其他名字
        if (staffName != null && !staffName.isEmpty()) {
            sb.append("你的名字是「").append(staffName).append("」，请用这个名字进行回复，不要编造其他名字。\n\n");
        }
        sb.append("请根据上述对话历史，生成 3 条不同风格的推荐回复话术。\n\n");
        sb.append("风格要求（严格按顺序输出）：\n");
        sb.append("第1条 - 亲和风格：温暖亲切，像朋友聊天，拉近距离\n");
        sb.append("第2条 - 专业风格：用数据、案例、专业分析增强说服力\n");
        sb.append("第3条 - 促单风格：制造紧迫感，强调限时优惠或名额有限\n\n");
        sb.append("输出要求（必须遵守）：\n");
        sb.append("- 每条话术 80-150 字，简洁自然\n");
        // "|||" is the only separator the model is told to place between the three styles, so
        // changing it changes the shape of the reply text.
        sb.append("- 话术之间用「|||」分隔，不要加序号、标题或任何解释\n");
        sb.append("- 直接输出话术内容，不要有开场白、总结、备注\n\n");
        sb.append("输出格式示例：\n");
        sb.append("亲和风格的话术内容...\n");
        sb.append("|||\n");
        sb.append("专业风格的话术内容...\n");
        sb.append("|||\n");
        sb.append("促单风格的话术内容...");
        return sb.toString();
    }
    
    /**
     * The 50-character cap exists only in the instruction. context is concatenated directly, so
     * null becomes "null".
     */
    public String buildSummaryPrompt(String context) {
        return "请对以下对话进行简要总结（50字以内），提炼学员核心需求和当前阶段：\n\n" + context;
    }
}
