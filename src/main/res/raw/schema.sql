CREATE TABLE IF NOT EXISTS current_user (
    uid INTEGER PRIMARY KEY,
    loginname TEXT,
    nick TEXT,
    phone TEXT,
    avatar TEXT
);
