/*
 * Requires HTTP Basic authentication on every request and turns off CSRF protection, so clients
 * can POST with credentials alone and need no CSRF token.
 */
package com.ralvano.manager.NfsManager;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

@Configuration
public class SecurityConfig extends WebSecurityConfigurerAdapter
{
    @Override
    protected void configure(HttpSecurity http) throws Exception
    {
    	http.csrf().disable()
    		.authorizeRequests()
            .anyRequest().authenticated()
            .and().httpBasic();
    }
}
