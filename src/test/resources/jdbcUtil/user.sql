SET NAMES utf8mb4;

-- id{countOlder}
-- users older than the given age
select count(*) from t_user where age > #{age}

-- id{amountsOf}
select amount from t_order where user_id = #{uid} order by amount

-- id{firstName}
select user_name from t_user order by id limit 1
