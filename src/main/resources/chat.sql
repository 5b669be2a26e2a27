CREATE TABLE IF NOT EXISTS sq_chatroom (name VARCHAR(50) PRIMARY KEY, topic VARCHAR(255), manager VARCHAR(50));
CREATE TABLE IF NOT EXISTS Member (RegName VARCHAR(50) PRIMARY KEY, Email VARCHAR(100), OICQ VARCHAR(20));
MERGE INTO sq_chatroom KEY(name) VALUES ('lobby', 'Talk about anything', 'alice');
MERGE INTO sq_chatroom KEY(name) VALUES ('tech', 'Questions about the OA system', 'bob');
MERGE INTO Member KEY(RegName) VALUES ('alice', 'alice@example.com', '10001');
MERGE INTO Member KEY(RegName) VALUES ('bob', 'bob@example.com', '10002');
