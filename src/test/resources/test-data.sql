UPDATE system_setting SET value = '3025' WHERE code = 'EMAIL_SERVER_PORT';
