package com.prirarix.pctool.basic.service;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class UserInfoService {

    @Inject
    private UserService userService;
}
