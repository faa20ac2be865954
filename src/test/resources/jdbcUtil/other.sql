-- id{firstName}
select user_name from t_user order by id desc limit 1
