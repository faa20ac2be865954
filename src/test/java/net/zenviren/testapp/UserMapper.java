/*
 * Query interface over User rows marked @Mapper; arguments are named through @Param, except
 * findById's unnamed id.
 */
package net.zenviren.testapp;

import java.util.List;

import net.zenviren.cloud.jdbc.mapper.Mapper;
import net.zenviren.cloud.jdbc.mapper.Param;

@Mapper
public interface UserMapper {

    List<User> findByMinAge(@Param("minAge") int minAge);

    User findById(long id);

    int countAll();

    List<String> namesByIds(@Param("ids") List<Long> ids);

    void rename(@Param("id") long id, @Param("name") String name);
}
