-- The table RDBReporter writes its Tps figures into, for MySQL and MariaDB.
create table if not exists metric_tps (
    create_time datetime not null,
    system_name varchar(100),
    tps_name varchar(200),
    tps int,
    tpm int,
    key idx_metric_tps_create_time (create_time)
);
