/*
 * Drives the running service over HTTP against a MySQL-protocol database, with a JDK HttpServer on
 * a free local port standing in for the model API. Before each test, both tables and the client
 * cache are emptied. Each test then inserts model rows and chat messages, calls the endpoints, and
 * checks both the Result body and the raw request the stub last received. The stub returns a fixed
 * three-part chat reply and checks the bearer key, which lets the tests cover authentication and
 * embedding failures.
 */
package com.valbetix.generation;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.valbetix.generation.client.LLMClientFactory;
import com.valbetix.generation.entity.LlmModel;
import com.valbetix.generation.mapper.LlmModelMapper;
import com.valbetix.generation.service.LlmModelService;
import com.valbetix.generation.service.PromptEngine;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs the jobs through the started service against MariaDB (database valbetix_test), with a small
 * in-test HTTP endpoint in place of Qianwen's API.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties =
        "spring.datasource.url=jdbc:mysql://localhost:3306/valbetix_test?createDatabaseIfNotExist=true&useUnicode=true&characterEncoding=utf8")
class GenerationApplicationTests {

    /**
     * Three styled suggestions joined by "|||". The streaming test expects them as separate items
     * in this order; the other tests expect the whole string back unchanged.
     */
    private static final String REPLY = "亲和：您好呀朋友|||专业：数据显示提升|||促单：名额有限快报";

    private static final String API = "/api/v1/generation";

    private static HttpServer llm;

    /**
     * Body of the latest request the stub received. It is volatile because the stub's handler
     * thread writes it and the test thread reads it. Only the last call is kept, so each assertion
     * must directly follow the call it checks.
     */
    private static volatile String lastRequest;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private LlmModelMapper llmModelMapper;

    @Autowired
    private LlmModelService llmModelService;

    @Autowired
    private PromptEngine promptEngine;

    @BeforeAll
    static void startLlm() throws IOException {
        // Port 0 lets the system choose a free port; model() reads it back so every stored base
        // URL points at this stub.
        llm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path under /v1/ reaches this handler, so one context serves both chat completions
        // and embeddings.
        llm.createContext("/v1/", exchange -> {
            lastRequest = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            int status = 200;
            // REPLY is pasted into the JSON without escaping, which only works while it contains
            // no quotes or backslashes.
            String reply = "{\"choices\":[{\"message\":{\"content\":\"" + REPLY + "\"}}]}";
            // Any key other than "key" gets 401; the connection test builds a model with "wrong"
            // to reach the "模型连接失败：401" message.
            if (!"Bearer key".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (exchange.getRequestURI().getPath().endsWith("/embeddings")) {
                // An embedding call succeeds only when the body names a model containing
                // "text-embedding". A qwen-plus request gets 400, which QianwenLLMClient.embed
                // turns into an empty vector.
                status = lastRequest.contains("text-embedding") ? 200 : 400;
                reply = "{\"data\":[{\"embedding\":[0.6,0.8]}]}";
            }
            byte[] bytes = reply.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        llm.start();
    }

    @AfterAll
    static void stopLlm() {
        llm.stop(0);
    }

    @BeforeEach
    void clean() {
        // Clearing the factory cache along with the tables drops clients built from rows that no
        // longer exist, keeping each test independent.
        jdbc.update("DELETE FROM llm_models");
        jdbc.update("DELETE FROM archive_messages");
        LLMClientFactory.clearCache();
    }

    /**
     * Inserts through the mapper so the AUTO id is written back into the entity and can be
     * returned. isActive is left unset.
     */
    private Long model(String provider, String modelName, String apiKey, int isDefault) {
        LlmModel model = new LlmModel();
        model.setProvider(provider);
        model.setModelName(modelName);
        model.setBaseUrl("http://127.0.0.1:" + llm.getAddress().getPort() + "/v1");
        model.setApiKey(apiKey);
        model.setIsDefault(isDefault);
        llmModelMapper.insert(model);
        return model.getId();
    }

    private void message(String fromUser, String toUser, String content) {
        message(fromUser, toUser, content, System.currentTimeMillis());
    }

    /**
     * Every message is stored as a 'text' message from an EXTERNAL sender. toUser must be a JSON
     * array string such as ["staff_007"].
     */
    private void message(String fromUser, String toUser, String content, long msgtime) {
        jdbc.update("INSERT INTO archive_messages (msgtime, msgtype, from_user, to_user, from_role, content) "
                + "VALUES (?, 'text', ?, ?, 'EXTERNAL', ?)", msgtime, fromUser, toUser, content);
    }

    /**
     * Returns only the parsed body, so tests assert on the Result code and message rather than the
     * HTTP status.
     */
    private JsonNode call(HttpMethod method, String path, Object body) {
        return rest.exchange(API + path, method, new HttpEntity<>(body), JsonNode.class).getBody();
    }

    @Test
    void whoamiInfersStaffFromNewestMessage() {
        message("cust_001", "[\"staff_007\"]", "有周末班吗？");
        // The staff id is expected to come from the toUser array of the customer's newest message.
        // A sender with no messages gets the explanatory failure message instead.
        assertThat(call(HttpMethod.GET, "/whoami?fromUser=cust_001", null).at("/data/userId").asText())
                .isEqualTo("staff_007");
        assertThat(call(HttpMethod.GET, "/whoami?fromUser=nobody", null).path("message").asText())
                .isEqualTo("未找到聊天记录，无法推断员工身份");
    }

    @Test
    void utteranceSendsChatHistoryToLlm() {
        model("qianwen", "qwen-plus", "key", 1);
        // Adds 100 older messages one second apart, the oldest 100 s in the past, before the
        // newest one. The assertion only requires the newest message in the prompt.
        for (int i = 100; i > 0; i--) {
            message("cust_001", "[\"staff_007\"]", "旧消息", System.currentTimeMillis() - i * 1000);
        }
        message("cust_001", "[\"staff_007\"]", "有周末班吗？");
        JsonNode data = call(HttpMethod.POST, "/utterance?fromUser=cust_001&toUser=staff_007&staffName=张三", null)
                .path("data");
        assertThat(data.path("content").asText()).isEqualTo(REPLY);
        assertThat(data.path("model").asText()).isEqualTo("qwen-plus");
        // The history line joins the sender role and content with no separator, e.g.
        // "EXTERNAL有周末班吗？", and staffName appears in the prompt.
        assertThat(lastRequest).contains("## 对话历史", "EXTERNAL有周末班吗？", "你的名字是「张三」");
    }

    @Test
    void utteranceStreamSendsThreeStyles() {
        model("qianwen", "qwen-plus", "key", 1);
        message("cust_001", "[\"staff_007\"]", "有周末班吗？");
        String events = rest.getForObject(API + "/utterance-stream?fromUser=cust_001&toUser=staff_007", String.class);
        // containsSubsequence also checks order: start first, then item events, then each style's
        // full text in REPLY order, then done.
        assertThat(events).containsSubsequence("event:start", "event:item-start", "event:chunk",
                "\"fullText\":\"亲和：您好呀朋友\"", "\"fullText\":\"专业：数据显示提升\"",
                "\"fullText\":\"促单：名额有限快报\"", "event:done");
        // A failure while streaming arrives as an error event in the stream, not as a Result body.
        assertThat(rest.getForObject(API + "/utterance-stream?fromUser=nobody&toUser=staff_007", String.class))
                .contains("event:error", "未找到聊天记录");
    }

    @Test
    void summaryAndGenerate() {
        model("qianwen", "qwen-plus", "key", 1);
        assertThat(call(HttpMethod.POST, "/summary?context=客户问价格", null).at("/data/summary").asText())
                .isEqualTo(REPLY);
        assertThat(lastRequest).contains("客户问价格");
        // An empty context fails validation and returns the constraint's message.
        assertThat(call(HttpMethod.POST, "/summary?context=", null).path("message").asText())
                .isEqualTo("context不能为空");

        JsonNode data = call(HttpMethod.POST, "/generate", Map.of("system", "你是助手", "prompt", "你好")).path("data");
        assertThat(data.path("content").asText()).isEqualTo(REPLY);
        // A request without a token limit is expected to send max_tokens 500, and a given system
        // text becomes a system-role message.
        assertThat(lastRequest).contains("\"role\":\"system\"", "\"max_tokens\":500");
        assertThat(call(HttpMethod.POST, "/generate", Map.of("prompt", " ")).path("message").asText())
                .isEqualTo("prompt不能为空");
    }

    @Test
    void embedReturnsVectorOrExplainsWhyNot() {
        // With no model rows at all, the default lookup fails first. With qwen-plus, the stub's
        // 400 yields the "may not support embedding" message.
        assertThat(call(HttpMethod.POST, "/embed", Map.of("text", "你好")).path("message").asText())
                .isEqualTo("没有可用的默认模型");
        model("qianwen", "qwen-plus", "key", 1);
        assertThat(call(HttpMethod.POST, "/embed", Map.of("text", "你好")).path("message").asText())
                .isEqualTo("Embedding 生成失败，当前模型可能不支持 embedding");
        // The embedding model is inserted as non-default and then promoted through the default
        // endpoint. Its two-entry stub vector gives dimensions 2.
        call(HttpMethod.PUT, "/llm-models/" + model("qianwen", "text-embedding-v3", "key", 0) + "/default", null);
        JsonNode data = call(HttpMethod.POST, "/embed", Map.of("text", "你好")).path("data");
        assertThat(data.path("dimensions").asInt()).isEqualTo(2);
        assertThat(data.path("model").asText()).isEqualTo("text-embedding-v3");
    }

    @Test
    void modelsAreStoredChangedRemovedAndPaged() {
        assertThat(call(HttpMethod.POST, "/llm-models", Map.of("provider", "qianwen", "modelName", "a")).path("code")
                .asInt()).isEqualTo(200);
        call(HttpMethod.POST, "/llm-models", Map.of("provider", "qianwen", "modelName", "b"));
        assertThat(call(HttpMethod.POST, "/llm-models", Map.of("modelName", "c")).path("message").asText())
                .isEqualTo("provider不能为空");

        JsonNode page = call(HttpMethod.GET, "/llm-models?page=1&size=1", null).path("data");
        assertThat(page.path("total").asLong()).isEqualTo(2);
        assertThat(page.path("records")).hasSize(1);
        // Page 0 is expected to fail with code 500.
        assertThat(call(HttpMethod.GET, "/llm-models?page=0", null).path("code").asInt()).isEqualTo(500);

        // MIN(id) picks the first model created, "a".
        Long id = jdbc.queryForObject("SELECT MIN(id) FROM llm_models", Long.class);
        call(HttpMethod.PUT, "/llm-models/" + id, Map.of("provider", "qianwen", "modelName", "a2"));
        assertThat(call(HttpMethod.GET, "/llm-models/" + id, null).at("/data/modelName").asText()).isEqualTo("a2");
        call(HttpMethod.DELETE, "/llm-models/" + id, null);
        assertThat(call(HttpMethod.GET, "/llm-models/" + id, null).path("data").isNull()).isTrue();
    }

    @Test
    void oneDefaultAtATimeAndFallbackToLowestActiveId() {
        Long first = model("qianwen", "a", "key", 0);
        Long second = model("qianwen", "b", "key", 0);
        // With neither row flagged default, the default lookup is expected to fall back to the
        // lower id.
        assertThat(call(HttpMethod.GET, "/llm-models/default", null).at("/data/id").asLong()).isEqualTo(first);

        call(HttpMethod.PUT, "/llm-models/" + second + "/default", null);
        // Creating a third model with isDefault 1 after promoting the second must still leave
        // exactly one default row, and it must be "c".
        call(HttpMethod.POST, "/llm-models", Map.of("provider", "qianwen", "modelName", "c", "isDefault", 1));
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM llm_models WHERE is_default = 1", Integer.class))
                .isEqualTo(1);
        assertThat(call(HttpMethod.GET, "/llm-models/default", null).at("/data/modelName").asText()).isEqualTo("c");

        // The first toggle deactivates the row, so two of three are active and no client is
        // returned. The second toggle reactivates it.
        call(HttpMethod.PUT, "/llm-models/" + first + "/toggle", null);
        assertThat(call(HttpMethod.GET, "/llm-models/active", null).path("data")).hasSize(2);
        assertThat(llmModelService.getClientById(first)).isNull();
        call(HttpMethod.PUT, "/llm-models/" + first + "/toggle", null);
        assertThat(llmModelService.getClientById(first)).isNotNull();
    }

    @Test
    void connectionTestReportsEachFailure() {
        Long good = model("qianwen", "qwen-plus", "key", 0);
        JsonNode data = call(HttpMethod.POST, "/llm-models/" + good + "/test", null).path("data");
        assertThat(data.path("provider").asText()).isEqualTo("qianwen");
        assertThat(data.path("response").asText()).isEqualTo(REPLY);
        assertThat(data.has("elapsedMs")).isTrue();

        // Three failure paths follow: id 0 matches no row, provider "other" makes the factory
        // return null, and key "wrong" gets the stub's 401.
        assertThat(call(HttpMethod.POST, "/llm-models/0/test", null).path("message").asText()).isEqualTo("模型不存在");
        Long other = model("other", "x", "key", 0);
        assertThat(call(HttpMethod.POST, "/llm-models/" + other + "/test", null).path("message").asText())
                .isEqualTo("无法创建客户端，请检查提供商配置");
        Long refused = model("qianwen", "qwen-plus", "wrong", 0);
        assertThat(call(HttpMethod.POST, "/llm-models/" + refused + "/test", null).path("message").asText())
                .startsWith("模型连接失败：401");
    }

    @Test
    void promptsKeepTheirSectionsAndFallbacks() {
        // The expected text shows the fourth argument's dialogue replacing the second's, the
        // seventh used as stage, and the ninth as intent. Sections whose input is null or empty
        // are left out entirely.
        String user = promptEngine.buildUserPrompt("多少钱", "旧对话", null, "新对话", "", "ASK", "X", "", "问价");
        assertThat(user).contains("【最近对话】\n新对话", "【当前阶段】X\n", "【学员意图】问价", "学员最新消息：\"多少钱\"")
                .doesNotContain("旧对话", "【学员画像】", "【参考话术风格】");

        // In the older builder, the second argument supplies the dialogue, the third the profile,
        // the fifth the reference text, the sixth the intent and the eighth the stage. It also
        // fixes the persona name and the 150-250 character length.
        String legacy = promptEngine.buildUtterancePromptLegacy("多少钱", "旧对话", "20岁", null, "参考一", "ASK",
                "X", "了解", null);
        assertThat(legacy).startsWith("你叫「小星」").contains("【学员画像】\n20岁", "【最近对话】\n旧对话",
                "【当前阶段】了解", "【学员意图】ASK", "【参考话术】\n参考一", "150-250字");
    }
}
