package com.prirarix.pctool.login.service.oversea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.login.LocalCloud;
import com.prirarix.pctool.login.controller.jshandler.binder.OverseaLoginDialogBinder;
import com.prirarix.pctool.login.service.UserService;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Overseas login: account and password are posted to the cloud (here the local stand-in).
 */
class OverseaOnlineLoginServiceTest {

    @BeforeAll
    static void cloud() throws Exception {
        LocalCloud.start();
    }

    @Test
    void signsInWithAccountAndPassword() throws Exception {
        OverseaOnlineLoginService service = ContextInjectionFactory.make(OverseaOnlineLoginService.class, LocalCloud.context);

        UserDto dto = service.login("jdoe@example.com", "secret");

        assertEquals("jdoe@example.com", LocalCloud.lastForm.get("account"));
        assertEquals("John Doe", dto.getUserName());
        assertEquals(UserType.ORIGINAL_ENGINEER, dto.getUserType());
        UserService users = ContextInjectionFactory.make(UserService.class, LocalCloud.context);
        assertEquals("jdoe@example.com", users.getLoginUser().getUserId());
        assertEquals("555", users.getLoginUser().getMobilePhone());
    }

    @Test
    void aReplyWithoutUserCategorySignsInAPartner() throws Exception {
        OverseaOnlineLoginService service = ContextInjectionFactory.make(OverseaOnlineLoginService.class, LocalCloud.context);

        assertEquals(UserType.PARTENR, service.login("partner@example.com", "secret").getUserType());
    }

    @Test
    void errorAnswerIsShown() {
        OverseaOnlineLoginService service = ContextInjectionFactory.make(OverseaOnlineLoginService.class, LocalCloud.context);

        BusinessException e = assertThrows(BusinessException.class, () -> service.login("jdoe@example.com", "wrong"));
        assertEquals("Account or password error", e.getMessage());
    }

    @Test
    void blankAccountNeverReachesTheServer() {
        LocalCloud.lastForm.clear();
        BusinessException e = assertThrows(BusinessException.class, () -> new OverseaLoginDialogBinder().login(" ", "secret"));
        assertEquals("Please enter account number", e.getMessage());
        assertTrue(LocalCloud.lastForm.isEmpty());
    }
}
