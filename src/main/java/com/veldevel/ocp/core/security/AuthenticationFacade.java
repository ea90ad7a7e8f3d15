package com.veldevel.ocp.core.security;

import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The signed-in user, read from Spring Security's context, which the platform's web layer sets.
 */
@Component
public class AuthenticationFacade {

    /**
     * The authentication's name is the user's id (a principal that is the id gives it as its name).
     * Nobody signed in fails with AuthenticationCredentialsNotFoundException.
     */
    public Long currentUserId() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            throw new AuthenticationCredentialsNotFoundException("No user is signed in");
        }
        return Long.valueOf(authentication.getName());
    }
}
