/*
 * Exposes REST endpoints that turn archived chat messages into LLM-written replies, and also
 * serves summaries, free-form completions and embeddings. The whoami and utterance endpoints read
 * the last eight calendar days of messages through ArchiveMessageMapper. The utterance endpoints
 * format those messages as a timeline in buildChatContext, wrap it in prompts from PromptEngine
 * and send them to QianwenClient. The streaming endpoint does that work on a pooled background
 * thread and replays one LLM answer as Server-Sent Events, split into three styles and then into
 * single characters. Embedding goes through whichever client LlmModelService reports as the
 * default.
 */
package com.valbetix.generation.controller;

import com.valbetix.common.result.Result;
import com.valbetix.generation.entity.ArchiveMessage;
import com.valbetix.generation.mapper.ArchiveMessageMapper;
import com.valbetix.generation.service.LlmModelService;
import com.valbetix.generation.service.PromptEngine;
import com.valbetix.generation.service.QianwenClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 内容生成控制器
 */
@Validated
@RestController
@RequestMapping("/api/v1/generation")
public class GenerationController {

    private static final Logger log = LoggerFactory.getLogger(GenerationController.class);

    @Autowired
    private QianwenClient qianwenClient;

    @Autowired
    private PromptEngine promptEngine;

    @Autowired
    private LlmModelService llmModelService;

    @Autowired
    private ArchiveMessageMapper archiveMessageMapper;

    /**
     * Each stream holds one thread from this pool for its whole run, because the character loop
     * sleeps between sends.
     */
    private final ExecutorService sseExecutor = Executors.newCachedThreadPool();

    // 3种风格配置
    private static final List<Map<String, String>> STYLES = List.of(
            Map.of("id", "friendly", "name", "亲和风格", "desc", "温暖亲切，像朋友聊天"),
            Map.of("id", "professional", "name", "专业风格", "desc", "数据驱动，专业权威"),
            Map.of("id", "urgent", "name", "促单风格", "desc", "制造紧迫感，促成决策")
    );

    @GetMapping("/whoami")
    public Result<Map<String, Object>> whoami(
            @RequestParam(value = "fromUser", required = false) String fromUser,
            @RequestParam(value = "roomid", required = false) String roomid) {
        String staffId = null;
        String chatType = null;

        // Group chat wins when roomid is present; fromUser is only looked at when roomid is null
        // or empty.
        if (roomid != null && !roomid.isEmpty()) {
            // 群聊：从群聊消息中找 INTERNAL 职员
            chatType = "group";
            List<ArchiveMessage> msgs = archiveMessageMapper.selectGroupChatMessages(roomid,
                    get7DaysAgoStartTime(), getTodayEndTime());
            
            if (msgs != null && !msgs.isEmpty()) {
                // Takes the first message in mapper order whose sender role is INTERNAL; if none
                // is INTERNAL, staffId stays null and the call fails below.
                for (ArchiveMessage msg : msgs) {
                    if ("INTERNAL".equals(msg.getFromRole())) {
                        staffId = msg.getFromUser();
                        break;
                    }
                }
            }
        } else if (fromUser != null && !fromUser.isEmpty()) {
            // 单聊：从fromUser的消息中找 toUser
            chatType = "single";
            List<ArchiveMessage> msgs = archiveMessageMapper.selectMessagesByFromUser(fromUser,
                    get7DaysAgoStartTime(), getTodayEndTime());
            
            if (msgs != null && !msgs.isEmpty()) {
                // Only the first returned message decides the staff id: if its sender is fromUser,
                // the other party is taken as staff, otherwise the sender is.
                ArchiveMessage firstMsg = msgs.get(0);
                if (fromUser.equals(firstMsg.getFromUser())) {
                    // fromUser是客户，toUser是职员
                    staffId = firstMsg.getToUser();
                } else {
                    // fromUser是职员
                    staffId = firstMsg.getFromUser();
                }
                if (staffId != null) {
                    // Removes square brackets and double quotes, so a stored value like ["u1"]
                    // becomes u1; the group branch does no such cleanup.
                    staffId = staffId.replaceAll("\\[|\\]|\"", "").trim();
                }
            }
        }

        // A null or empty staffId means the lookup found nothing usable, so the fallback failure
        // message is returned.
        if (staffId != null && !staffId.isEmpty()) {
            Map<String, Object> result = new HashMap<>();
            result.put("userId", staffId);
            result.put("chatType", chatType);
            result.put("fromUser", fromUser);
            result.put("roomid", roomid);
            return Result.success(result);
        }

        return Result.fail("未找到聊天记录，无法推断员工身份");
    }

    @PostMapping("/utterance")
    public Result<Map<String, Object>> generateUtterance(
            @RequestParam(value = "fromUser", required = false) String fromUser,
            @RequestParam(value = "toUser", required = false) String toUser,
            @RequestParam(value = "roomid", required = false) String roomid,
            @RequestParam(value = "staffName", required = false) String staffName) {
        
        // 构建聊天上下文（从数据库查询）
        String chatContext = buildChatContext(fromUser, toUser, roomid);
        
        // 使用标准的 buildUtterancePrompt 方法
        String[] promptPair = promptEngine.buildUtterancePrompt(chatContext, staffName);
        String systemPrompt = promptPair[0];
        String userPrompt = promptPair[1];
        
        // chatContext can be null here when no messages were found; it is still passed to the
        // prompt builder and the LLM is called with up to 800 tokens.
        String generated = qianwenClient.generate(systemPrompt, userPrompt, 800);
        
        Map<String, Object> result = new HashMap<>();
        result.put("content", generated);
        result.put("source", "LLM");
        // Falls back to the literal "default" when QianwenClient has no current model set.
        result.put("model", qianwenClient.getCurrentModel() != null ? qianwenClient.getCurrentModel().getModelName() : "default");
        
        return Result.success(result);
    }

    /**
     * 构建聊天上下文
     */
    private String buildChatContext(String fromUser, String toUser, String roomid) {
        boolean isGroupChat = roomid != null && !roomid.isEmpty();
        long startTime = get7DaysAgoStartTime();
        long endTime = getTodayEndTime();

        List<ArchiveMessage> messages;
        if (isGroupChat) {
            messages = archiveMessageMapper.selectGroupChatMessages(roomid, startTime, endTime);
        } else {
            if (fromUser == null || fromUser.isEmpty()) {
                log.warn("单聊模式需要fromUser参数");
                return null;
            }
            // 验证toUser是否有效
            if (toUser == null || toUser.isEmpty() || "staff_001".equals(toUser)) {
                log.warn("toUser无效，使用兜底查询, fromUser={}, toUser={}", fromUser, toUser);
                messages = archiveMessageMapper.selectMessagesByFromUser(fromUser, startTime, endTime);
            } else {
                // Wraps the id in brackets and quotes before the query, so abc is passed to the
                // mapper as ["abc"].
                toUser = "[\"" + toUser + "\"]";
                messages = archiveMessageMapper.selectSingleChatMessages(fromUser, toUser, startTime, endTime);
            }
        }

        if (messages == null || messages.isEmpty()) {
            return null;
        }

        // 构建TimeLine格式
        StringBuilder sb = new StringBuilder();
        for (ArchiveMessage msg : messages) {
            sb.append(msg.getCreatedAt()).append("  ")
              .append(msg.getFromRole())
              .append(msg.getContent()).append("\n");
        }
        // trim drops the trailing newline left by the last appended line.
        return sb.toString().trim();
    }

    /**
     * 获取今天开始时间
     */
    private long getTodayStartTime() {
        return java.time.LocalDate.now()
                .atStartOfDay(java.time.ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli();
    }

    /**
     * 获取今天结束时间
     */
    private long getTodayEndTime() {
        // Subtracting 1 from the next midnight gives the last millisecond of today, so the query
        // range is inclusive at both ends.
        return java.time.LocalDate.now()
                .plusDays(1)
                .atStartOfDay(java.time.ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli() - 1;
    }

    /**
     * 获取7天前开始时间
     */
    private long get7DaysAgoStartTime() {
        // Midnight seven days ago in the server zone; with getTodayEndTime the window covers eight
        // calendar days, today included.
        return java.time.LocalDate.now()
                .minusDays(7)
                .atStartOfDay(java.time.ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli();
    }

    /**
     * 生成多风格话术 - SSE流式版本
     */
    @GetMapping(value = "/utterance-stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter streamUtterance(
            @RequestParam(value = "fromUser") String fromUser,
            @RequestParam(value = "toUser") String toUser,
            @RequestParam(value = "roomid", required = false) String roomid,
            @RequestParam(value = "staffName", required = false) String staffName) {

        // Time budget for the whole stream: with the 25 ms per character delay, three replies of
        // 400 characters each already take about 30 s of sending.
        SseEmitter emitter = new SseEmitter(120000L); // 2分钟超时

        // The emitter is returned straight away while this task fills it; every send and complete
        // call runs on the pool thread.
        sseExecutor.execute(() -> {
            try {
                // 发送开始事件
                Map<String, Object> startEvent = new HashMap<>();
                startEvent.put("type", "start");
                startEvent.put("styles", STYLES);
                emitter.send(SseEmitter.event().name("start").data(startEvent));

                // 构建聊天上下文
                String chatContext = buildChatContext(fromUser, toUser, roomid);
                // Sends an error event and closes the stream without calling the LLM when there is
                // no chat history.
                if (chatContext == null || chatContext.isEmpty()) {
                    Map<String, Object> err = new HashMap<>();
                    err.put("type", "error");
                    err.put("message", "未找到聊天记录");
                    emitter.send(SseEmitter.event().name("error").data(err));
                    emitter.complete();
                    return;
                }

                // 构建提示词
                String systemPrompt = promptEngine.buildSystemPrompt(chatContext, staffName);
                String userPrompt = promptEngine.buildMultiStyleUserPrompt(staffName);

                // 一次性调用LLM生成所有3种风格
                long startTime = System.currentTimeMillis();
                // One LLM call with up to 1200 tokens produces all three styles at once, expected
                // to be separated by |||.
                String generated = qianwenClient.generate(systemPrompt, userPrompt, 1200);
                long elapsed = System.currentTimeMillis() - startTime;
                log.info("多风格话术生成完成, elapsed={}ms", elapsed);

                // 解析3段话术（用|||分隔）
                List<String> utterances = parseMultiStyle(generated);
                
                // 确保有3个话术，不足则补充
                if (utterances.size() < 3) {
                    // Pads to three items: for example, if the answer has no ||| and is longer
                    // than 5 characters, parsing returns one item and the same full text fills
                    // slots two and three; if the answer is null, all three slots get the failure
                    // message.
                    while (utterances.size() < 3) {
                        utterances.add(generated != null && !generated.contains("|||") ? generated : "生成失败，请稍后重试");
                    }
                }

                // 逐个输出，拆分成字符级别流式
                for (int i = 0; i < Math.min(3, utterances.size()); i++) {
                    String text = utterances.get(i);
                    String styleId = STYLES.get(i).get("id");

                    // 发送item-start
                    Map<String, Object> itemStart = new HashMap<>();
                    itemStart.put("type", "item-start");
                    itemStart.put("styleId", styleId);
                    itemStart.put("index", i);
                    emitter.send(SseEmitter.event().name("item-start").data(itemStart));

                    // 模拟流式打字效果：逐字发送
                    for (int j = 0; j < text.length(); j++) {
                        // Splits by UTF-16 code unit, so a character outside the Basic
                        // Multilingual Plane is sent as two separate chunks.
                        String ch = text.substring(j, j + 1);
                        Map<String, Object> chunk = new HashMap<>();
                        chunk.put("type", "chunk");
                        chunk.put("styleId", styleId);
                        chunk.put("text", ch);
                        chunk.put("index", i);
                        emitter.send(SseEmitter.event().name("chunk").data(chunk));
                        // Sleep throws InterruptedException, which the catch below turns into an
                        // error event.
                        Thread.sleep(25); // 25ms/字符 = 每秒40字
                    }

                    // 发送complete
                    Map<String, Object> complete = new HashMap<>();
                    complete.put("type", "complete");
                    complete.put("styleId", styleId);
                    complete.put("fullText", text);
                    complete.put("index", i);
                    emitter.send(SseEmitter.event().name("complete").data(complete));
                }

                // 发送完成事件
                Map<String, Object> done = new HashMap<>();
                done.put("type", "done");
                done.put("model", qianwenClient.getCurrentModel() != null ? qianwenClient.getCurrentModel().getModelName() : "default");
                emitter.send(SseEmitter.event().name("done").data(done));

                emitter.complete();

            } catch (Exception e) {
                log.error("流式生成失败", e);
                try {
                    Map<String, Object> error = new HashMap<>();
                    error.put("type", "error");
                    error.put("message", e.getMessage());
                    emitter.send(SseEmitter.event().name("error").data(error));
                } catch (IOException ignored) {}
                emitter.completeWithError(e);
            }
        });

        return emitter;
    }

    /**
     * 解析多风格话术（用|||分隔）
     */
    private List<String> parseMultiStyle(String text) {
        // Returns an empty list for null or empty input, which the caller then pads to three
        // items.
        List<String> result = new java.util.ArrayList<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        
        // 按|||分割
        String[] parts = text.split("\\|\\|\\|");
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty() && trimmed.length() > 5) {
                result.add(trimmed);
            }
        }
        
        return result;
    }

    @PostMapping("/summary")
    public Result<Map<String, Object>> generateSummary(@NotBlank(message = "context不能为空") @RequestParam("context") String context) {
        String prompt = promptEngine.buildSummaryPrompt(context);
        // Uses the two-argument generate with no separate system prompt and caps the summary at
        // 100 tokens.
        String generated = qianwenClient.generate(prompt, 100);
        
        Map<String, Object> result = new HashMap<>();
        result.put("summary", generated);
        
        return Result.success(result);
    }

    @PostMapping("/generate")
    public Result<Map<String, Object>> generate(@RequestBody @Validated GenerateRequest request) {
        // System may be null when the body omits it; maxTokens is 500 unless the body sets it.
        String generated = qianwenClient.generate(request.getSystem(), request.getPrompt(), request.getMaxTokens());
        
        Map<String, Object> result = new HashMap<>();
        result.put("content", generated);
        result.put("model", qianwenClient.getCurrentModel() != null ? qianwenClient.getCurrentModel().getModelName() : "default");
        
        return Result.success(result);
    }

    @PostMapping("/embed")
    public Result<Map<String, Object>> embed(@RequestBody @Validated EmbedRequest request) {
        // Embeddings use the default client from LlmModelService, not QianwenClient, so the
        // reported model can differ from the generation endpoints.
        com.valbetix.generation.client.LLMClient client = llmModelService.getDefaultClient();
        if (client == null) {
            return Result.fail("没有可用的默认模型");
        }
        List<Double> embedding = client.embed(request.getText());
        // A null or empty vector is reported as a failure, not returned as a zero-dimension
        // result.
        if (embedding == null || embedding.isEmpty()) {
            return Result.fail("Embedding 生成失败，当前模型可能不支持 embedding");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("embedding", embedding);
        result.put("dimensions", embedding.size());
        result.put("model", client.getModel().getModelName());
        return Result.success(result);
    }
}
