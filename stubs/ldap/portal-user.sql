-- Adds the stand-in directory's user (stubs/ldap/users.ldif) to the portal as an LDAP user with the Administrator role
INSERT INTO user_account (user_account_id, username, email, first_name, last_name, authentication_type, user_dn,
  enabled, deleted, creation_date, role_id, event_alert_email_subscription)
SELECT nextval('user_account_user_account_id_seq'), 'ldapuser', 'ldapuser@localhost', 'Ldap', 'User', 'LDAP',
  'uid=ldapuser,ou=people,dc=portal,dc=local', true, false, now(), 1, false
WHERE NOT EXISTS (SELECT 1 FROM user_account WHERE username = 'ldapuser');
