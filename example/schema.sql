CREATE TABLE IF NOT EXISTS user_info (
    id BIGINT PRIMARY KEY COMMENT '主键',
    user_name VARCHAR(50) NOT NULL COMMENT '用户名',
    balance DECIMAL(10, 2) DEFAULT 0 COMMENT '余额',
    created_at TIMESTAMP NOT NULL COMMENT '创建时间',
    remark VARCHAR(200)
);
