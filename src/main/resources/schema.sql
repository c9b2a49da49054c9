-- MariaDB schema for the DAOs' SQL. Loaded by scripts/servers.sh (as root over the local socket).
CREATE USER IF NOT EXISTS 'graph'@'localhost' IDENTIFIED BY 'graph';
CREATE USER IF NOT EXISTS 'graph'@'127.0.0.1' IDENTIFIED BY 'graph';
GRANT ALL PRIVILEGES ON *.* TO 'graph'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'graph'@'127.0.0.1';

-- ===== relation DAOs (FriendshipDaoStrategyImpl, FeedFilteredDaoImpl) =====
-- Database `graph` (graph.db.name). A split table family `t` holds the tables `t_00`.. (suffix:
-- the table index ApiUtil.getHash4split(uid, count) in two-digit lower-case hex); a family split
-- over databases puts tables [k*n, (k+1)*n) in `graph_0k`, n = count / databases.
--   feedfilter_user_00..3f  filtered, secret (flag 2) and mute (flag = Mute.Scope unique id) rows
--   blacklist_00..0f        blocks, over the databases graph_00 and graph_01
--   follower_00..0f         followers: `fromuid` is followed by `touid`
--   remark_attention_00..0f, remark_fan_00..0f, remark_none_00..0f   remarks
--   tourist_following_00..0f  followings of tourists
CREATE DATABASE IF NOT EXISTS `graph` DEFAULT CHARACTER SET utf8mb4;
DROP PROCEDURE IF EXISTS `graph`.`create_split_tables`;
DELIMITER //
CREATE PROCEDURE `graph`.`create_split_tables`(IN db_name VARCHAR(64), IN db_count INT,
    IN table_name VARCHAR(64), IN table_count INT, IN definition TEXT)
BEGIN
  DECLARE i INT DEFAULT 0;
  DECLARE db VARCHAR(64);
  WHILE i < table_count DO
    SET db = db_name;
    IF db_count > 1 THEN
      SET db = CONCAT(db_name, '_', LPAD(LOWER(HEX(i DIV (table_count DIV db_count))), 2, '0'));
      EXECUTE IMMEDIATE CONCAT('CREATE DATABASE IF NOT EXISTS `', db, '` DEFAULT CHARACTER SET utf8mb4');
    END IF;
    EXECUTE IMMEDIATE CONCAT('CREATE TABLE IF NOT EXISTS `', db, '`.`', table_name, '_',
        LPAD(LOWER(HEX(i)), 2, '0'), '` ', definition);
    SET i = i + 1;
  END WHILE;
END //
DELIMITER ;
CALL `graph`.`create_split_tables`('graph', 1, 'feedfilter_user', 64,
  '(`uid` BIGINT NOT NULL, `filteruid` BIGINT NOT NULL, `ctime` DATETIME NOT NULL, `flag` TINYINT NOT NULL,
    PRIMARY KEY (`uid`, `filteruid`, `flag`), KEY `idx_uid_flag_ctime` (`uid`, `flag`, `ctime`))');
CALL `graph`.`create_split_tables`('graph', 2, 'blacklist', 16,
  '(`fromuid` BIGINT NOT NULL, `touid` BIGINT NOT NULL, `type` INT NOT NULL DEFAULT 0, `addtime` DATETIME NOT NULL,
    PRIMARY KEY (`fromuid`, `touid`), KEY `idx_fromuid_addtime` (`fromuid`, `addtime`))');
CALL `graph`.`create_split_tables`('graph', 1, 'follower', 16,
  '(`fromuid` BIGINT NOT NULL, `touid` BIGINT NOT NULL, `appid` INT NOT NULL DEFAULT 0, `ip` BIGINT NOT NULL DEFAULT 0,
    `addtime` DATETIME NOT NULL, PRIMARY KEY (`fromuid`, `touid`), KEY `idx_fromuid_addtime` (`fromuid`, `addtime`))');
CALL `graph`.`create_split_tables`('graph', 1, 'remark_attention', 16,
  '(`uid` BIGINT NOT NULL, `touid` BIGINT NOT NULL, `remark` VARCHAR(64) NOT NULL, `addtime` DATETIME NOT NULL,
    PRIMARY KEY (`uid`, `touid`)) DEFAULT CHARACTER SET utf8mb4');
CALL `graph`.`create_split_tables`('graph', 1, 'remark_fan', 16, 'LIKE `graph`.`remark_attention_00`');
CALL `graph`.`create_split_tables`('graph', 1, 'remark_none', 16, 'LIKE `graph`.`remark_attention_00`');
CALL `graph`.`create_split_tables`('graph', 1, 'tourist_following', 16,
  '(`uid` BIGINT NOT NULL, `touid` BIGINT NOT NULL, `addtime` DATETIME NOT NULL,
    PRIMARY KEY (`uid`, `touid`), KEY `idx_uid_addtime` (`uid`, `addtime`))');

-- ===== groups (GroupDaoSplitImpl, GroupDaoImpl), in `graph` =====
-- GroupDaoSplitImpl over one database uses the plain tables `info`, `order`, `member` and
-- `member_reverse`; split, the families `info_00`..`info_7f` (and so on, 128 tables, suffix
-- ApiUtil.getAttentionHash). Names and texts are stored as UTF-8 bytes. GroupDaoImpl reads the
-- single-database tables `group_info`, `group_order`, `group_member` and `attentionremark`.
USE `graph`;
CREATE TABLE IF NOT EXISTS `info` (
  `gid` BIGINT NOT NULL, `uid` BIGINT NOT NULL, `name` VARBINARY(255) NOT NULL DEFAULT '',
  `display` INT NOT NULL DEFAULT 0, `addtime` DATETIME NOT NULL, `status` INT NOT NULL DEFAULT 0,
  `description` VARBINARY(1024) NOT NULL DEFAULT '', `tags` VARBINARY(1024) NOT NULL DEFAULT '',
  UNIQUE KEY `uk_uid_gid` (`uid`, `gid`), KEY `idx_gid` (`gid`));
CREATE TABLE IF NOT EXISTS `order` (
  `uid` BIGINT NOT NULL PRIMARY KEY, `gids` VARCHAR(512) NOT NULL DEFAULT '');
CREATE TABLE IF NOT EXISTS `member` (
  `gid` BIGINT NOT NULL, `uid` BIGINT NOT NULL, `touid` BIGINT NOT NULL, `addtime` DATETIME NOT NULL,
  `reason` VARBINARY(1024) NOT NULL DEFAULT '',
  UNIQUE KEY `uk_uid_gid_touid` (`uid`, `gid`, `touid`), KEY `idx_uid_touid` (`uid`, `touid`), KEY `idx_gid` (`gid`));
CREATE TABLE IF NOT EXISTS `member_reverse` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, `touid` BIGINT NOT NULL, `uid` BIGINT NOT NULL,
  `gid` BIGINT NOT NULL, `addtime` DATETIME NOT NULL, `flag` INT NOT NULL DEFAULT 0,
  UNIQUE KEY `uk_touid_uid_gid` (`touid`, `uid`, `gid`), KEY `idx_touid_flag_uid_gid` (`touid`, `flag`, `uid`, `gid`));
CALL `graph`.`create_split_tables`('graph', 1, 'info', 128, 'LIKE `graph`.`info`');
CALL `graph`.`create_split_tables`('graph', 1, 'order', 128, 'LIKE `graph`.`order`');
CALL `graph`.`create_split_tables`('graph', 1, 'member', 128, 'LIKE `graph`.`member`');
CALL `graph`.`create_split_tables`('graph', 1, 'member_reverse', 128, 'LIKE `graph`.`member_reverse`');
CREATE TABLE IF NOT EXISTS `group_info` (
  `gid` BIGINT NOT NULL, `uid` BIGINT NOT NULL, `name` VARCHAR(255) CHARACTER SET latin1 NOT NULL DEFAULT '',
  `display` INT NOT NULL DEFAULT 0, `addtime` DATETIME NOT NULL,
  UNIQUE KEY `uk_uid_gid` (`uid`, `gid`), KEY `idx_gid` (`gid`));
CREATE TABLE IF NOT EXISTS `group_order` (
  `uid` BIGINT NOT NULL PRIMARY KEY, `gids` VARCHAR(512) NOT NULL DEFAULT '');
CREATE TABLE IF NOT EXISTS `group_member` (
  `gid` BIGINT NOT NULL, `uid` BIGINT NOT NULL, `touid` BIGINT NOT NULL,
  UNIQUE KEY `uk_uid_gid_touid` (`uid`, `gid`, `touid`), KEY `idx_uid_touid` (`uid`, `touid`), KEY `idx_gid` (`gid`));
CREATE TABLE IF NOT EXISTS `attentionremark` (
  `fromuid` BIGINT NOT NULL, `touid` BIGINT NOT NULL, `remarkname` VARCHAR(255) CHARACTER SET latin1 NOT NULL DEFAULT '',
  PRIMARY KEY (`fromuid`, `touid`));

-- ===== follow-graph foundations, in `graph` =====
--   attention_00..0f      followings: `fromuid` follows `touid` (FollowingDaoImpl)
--   top_attention_00..0f  special follows: `fromuid` marks `touid` (TopFriendsDaoImpl)
--   bothfriends_00..7f    mutual follows (BothFriendDaoImpl: 128 tables by ApiUtil.getAttentionHash(fromuid);
--                         its four JdbcTemplates all reach `graph`)
-- FansDaoImpl reads follower_00..0f above; attention and top_attention take its columns.
CALL `graph`.`create_split_tables`('graph', 1, 'attention', 16, 'LIKE `graph`.`follower_00`');
CALL `graph`.`create_split_tables`('graph', 1, 'top_attention', 16, 'LIKE `graph`.`follower_00`');
CALL `graph`.`create_split_tables`('graph', 1, 'bothfriends', 128,
  '(`fromuid` BIGINT NOT NULL, `touid` BIGINT NOT NULL, `addtime` DATETIME NOT NULL, `flag` VARCHAR(32) NULL,
    PRIMARY KEY (`fromuid`, `touid`), KEY `idx_fromuid_addtime` (`fromuid`, `addtime`))');

-- ===== remaining friend-side services, in `graph` =====
-- fans: the single (unsplit) table CommerceAttentionDaoImpl reads, `fromuid` follows `touid`;
-- a view over the followings attention_00..0f.
CREATE OR REPLACE VIEW `graph`.`fans` AS
            SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_00`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_01`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_02`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_03`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_04`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_05`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_06`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_07`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_08`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_09`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_0a`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_0b`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_0c`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_0d`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_0e`
  UNION ALL SELECT `fromuid`, `touid`, `addtime` FROM `graph`.`attention_0f`;

-- ===== page follows (PageFollowingDaoImpl, PageFansDaoImpl), in `graph` =====
-- page_following_00..0f: `fromuid` follows the page `touid` of `type` (routed by fromuid);
-- page_fans_00..0f: `fanuid` is a fan of the page `pageid` (routed by pageid).
CALL `graph`.`create_split_tables`('graph', 1, 'page_following', 16,
  '(`fromuid` BIGINT NOT NULL, `touid` BIGINT NOT NULL, `appid` INT NOT NULL DEFAULT 0, `ip` BIGINT NOT NULL DEFAULT 0,
    `addtime` DATETIME NOT NULL, `type` INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`fromuid`, `touid`), KEY `idx_fromuid_addtime` (`fromuid`, `addtime`))');
CALL `graph`.`create_split_tables`('graph', 1, 'page_fans', 16,
  '(`pageid` BIGINT NOT NULL, `fanuid` BIGINT NOT NULL, `appid` INT NOT NULL DEFAULT 0, `ip` BIGINT NOT NULL DEFAULT 0,
    `addtime` DATETIME NOT NULL, `type` INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`pageid`, `fanuid`), KEY `idx_pageid_addtime` (`pageid`, `addtime`))');

DROP PROCEDURE `graph`.`create_split_tables`;
