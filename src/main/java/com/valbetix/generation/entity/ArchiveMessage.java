/*
 * Maps one row of archive_messages: a stored chat message with its room, type, sender, recipients,
 * sender role and text. The tests insert rows directly with plain SQL.
 */
package com.valbetix.generation.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 存档的聊天消息
 */
@Data
@TableName("archive_messages")
public class ArchiveMessage {

    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * Epoch milliseconds, since the tests fill it from System.currentTimeMillis().
     */
    private Long msgtime;

    private String msgtype;

    private String roomid;

    private String fromUser;

    /** JSON 数组文本，如 ["staff_007"] */
    private String toUser;

    /** INTERNAL 为销售，EXTERNAL 为客户 */
    private String fromRole;

    private String content;

    private LocalDateTime createdAt;
}
