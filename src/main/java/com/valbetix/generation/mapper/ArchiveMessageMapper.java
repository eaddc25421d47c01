package com.valbetix.generation.mapper;

import com.valbetix.generation.entity.ArchiveMessage;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 消息Mapper
 */
@Mapper
public interface ArchiveMessageMapper extends BaseMapper<ArchiveMessage> {

    /**
     * 查询单聊消息（双向各最多100条）
     */
    @Select("<script>" +
            "(SELECT msgtime,created_at, from_role, content FROM archive_messages " +
            "WHERE from_user = #{fromUser} AND to_user = #{toUser} " +
            "AND msgtime >= #{startTime} AND msgtime &lt; #{endTime}  AND msgtype='text' " +
            "AND content IS NOT NULL AND content != '' ORDER BY msgtime DESC limit 100) " +
            "UNION ALL " +
            "(SELECT msgtime,created_at, from_role, content FROM archive_messages " +
            "WHERE from_user = #{toUser} AND to_user = #{fromUser} " +
            "AND msgtime >= #{startTime} AND msgtime &lt; #{endTime} AND msgtype='text' " +
            "AND content IS NOT NULL AND content != '' ORDER BY msgtime DESC limit 100)" +
            "ORDER BY msgtime DESC" +
            "</script>")
    List<ArchiveMessage> selectSingleChatMessages(@Param("fromUser") String fromUser,
                                                @Param("toUser") String toUser,
                                                @Param("startTime") Long startTime,
                                                @Param("endTime") Long endTime);

    /**
     * 查询群聊消息
     */
    @Select("SELECT created_at, from_role, content FROM archive_messages " +
            "WHERE roomid = #{roomid} AND msgtime >= #{startTime} AND msgtime < #{endTime} " +
            "AND msgtype='text' AND content IS NOT NULL AND content != '' " +
            "ORDER BY msgtime DESC")
    List<ArchiveMessage> selectGroupChatMessages(@Param("roomid") String roomid,
                                               @Param("startTime") Long startTime,
                                               @Param("endTime") Long endTime);

    /**
     * 查询 from_user 作为发送方或接收方的文本消息，最多取最近100条
     * 查询逻辑：
     * 1. from_user 出现在 from_user 或 to_user 任一字段即匹配
     * 2. 限制在时间范围内，按时间倒序
     * 3. 过滤空消息（content 不为空且不为空字符串）
     *
     * @param fromUser 用户ID
     * @param startTime 开始时间（包含）
     * @param endTime 结束时间（不包含）
     * @return 包含 from_user 的消息列表
     */
    @Select("SELECT msgtime, created_at, from_user, to_user, from_role, content FROM archive_messages " +
            "WHERE (from_user = #{fromUser} OR to_user = #{fromUser}) " +
            "AND msgtime >= #{startTime} AND msgtime < #{endTime} " +
            "AND msgtype='text' AND content IS NOT NULL AND content != '' " +
            "ORDER BY msgtime DESC " +
            "LIMIT 100")
    List<ArchiveMessage> selectMessagesByFromUser(@Param("fromUser") String fromUser,
                                                  @Param("startTime") Long startTime,
                                                  @Param("endTime") Long endTime);

    /**
     * 查询 from_user 最近一条消息中的 to_user
     */
    @Select("SELECT to_user FROM archive_messages " +
            "WHERE from_user = #{fromUser} " +
            "AND msgtype='text' AND content IS NOT NULL AND content != '' " +
            "ORDER BY msgtime DESC LIMIT 1")
    String selectRecentToUserByFromUser(@Param("fromUser") String fromUser);
}
