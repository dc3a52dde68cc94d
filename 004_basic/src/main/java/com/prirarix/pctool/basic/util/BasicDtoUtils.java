package com.prirarix.pctool.basic.util;

import com.prirarix.pctool.basic.dto.DrBaseDto;
import com.prirarix.pctool.basic.entity.BaseEntity;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;

import java.util.ArrayList;
import java.util.List;

/**
 * @description basic插件里的Dto工具类
 */
public class BasicDtoUtils {
	/**
	 * 将user里的userId和userType注入到DTO对象中，在插件中一个当前登录用户只对应一个user对象
	 * @param user
	 * @param dtoClass
	 * @param entityList
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	private static <S extends DrBaseDto, T> List<S> toDtoList(User user, Class<S> dtoClass, List<T> entityList)
			throws InstantiationException, IllegalAccessException {
		// userId and userType are set after copying, so they override any copied values.
		List<S> dtoList = new ArrayList<>();
		for (T entity : entityList) {
			S dto = dtoClass.newInstance();
			BeanUtilsExt.copyProperties(dto, entity);
			dto.setUserId(user.getUserId());
			dto.setUserType(user.getUserType());
			dtoList.add(dto);
		}
		return dtoList;
	}

	/**
	 * 批量将dto转为entity
	 * @param user
	 * @param entityClass
	 * @param dtoList
	 * @return
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public static <S extends BaseEntity, T> List<S> toEntityList(User user, Class<S> entityClass, List<T> dtoList)
			throws IllegalAccessException, InstantiationException {
		// An empty list gives an empty list. One failing element aborts the whole batch.
		List<S> entityList = new ArrayList<>();
		for (T dto : dtoList) {
			S entity = toEntity(user, entityClass, dto);
			entityList.add(entity);
		}
		return entityList;
	}

	/**
	 * 从dto返回entity
	 * @param user
	 * @param entityClass
	 * @param dto
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static <S extends BaseEntity, T> S toEntity(User user, Class<S> entityClass, T dto) throws InstantiationException, IllegalAccessException {
		// The entity class needs an accessible no-arg constructor.
		S entity = entityClass.newInstance();
		BeanUtilsExt.copyProperties(entity, dto);
		// Uses user.getId(), not getUserId() as the DTOs do, and sets it after copying so it wins.
		entity.setUserId(user.getId());
		// Entities built from DTOs are marked as synchronized.
		entity.setIsSync(true);
		return entity;
	}
}
