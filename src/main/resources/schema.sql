CREATE TABLE IF NOT EXISTS llm_models (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    provider VARCHAR(64) NOT NULL,
    model_name VARCHAR(128) NOT NULL,
    base_url VARCHAR(255),
    api_key VARCHAR(255),
    is_active TINYINT NOT NULL DEFAULT 1,
    is_default TINYINT NOT NULL DEFAULT 0,
    created_at DATETIME DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET = utf8mb4;

-- 聊天存档，由其他模块写入，这里只读
CREATE TABLE IF NOT EXISTS archive_messages (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    msgtime BIGINT NOT NULL,
    msgtype VARCHAR(32),
    roomid VARCHAR(128),
    from_user VARCHAR(128),
    to_user VARCHAR(512),
    from_role VARCHAR(16),
    content TEXT,
    created_at DATETIME DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET = utf8mb4;
