-- Two "regression" scenarios for user TST100 that use every keyword, against example/page.html
-- served on 127.0.0.1:8000 (see README.md). Loading it again replaces them.
RUNSCRIPT FROM './db/automation.sql';

DELETE FROM RUNCHART WHERE SCN_ID IN ('EX001', 'EX002');
DELETE FROM SCN_STEPS_AUTOMATION WHERE SCN_ID IN ('EX001', 'EX002');
DELETE FROM API WHERE SCN_ID IN ('EX001', 'EX002');
DELETE FROM COMMON_DATA WHERE VARIABLE_NAME = 'greeting';

INSERT INTO COMMON_DATA (VARIABLE_NAME, DATA) VALUES ('greeting', 'World');

INSERT INTO RUNCHART (SCN_ID, SCN_NAME, SCN_DESC, MODULE, DATASET_ID, EXECUTION_DAY, ITERATION, EXECUTE, EXECUTED_BY, TAG, EXECUTION_SEQUENCE) VALUES
('EX001', 'Greeting page', 'Fills in the page and checks the greeting', 'Example', 'DS1', 'DAY1', 1, 'Y', 'TST100', 'regression', 1),
('EX002', 'Customer and API', 'Stores the branch date, calls an API and inserts a customer', 'Example', 'DS1', 'DAY1', 1, 'Y', 'TST100', 'regression', 2);

INSERT INTO SCN_STEPS_AUTOMATION (SCN_ID, FUNC_NAME, STEP_SEQUENCE, STEP_DESCRIPTION, SCREEN_NAME, FIELD_NAME, KEYWORD, FIELD_TYPE, LOCATOR, HARD_ASSERT, DATA) VALUES
('EX001', 'Greeting', 1, 'Open the example page', 'Example', NULL, 'navigate', NULL, NULL, 'Y', '{"DS1":"http://127.0.0.1:8000/page.html"}'),
('EX001', 'Greeting', 2, 'Enter a name', 'Example', NULL, 'enter', 'id', 'name', 'N', '{"DS1":"Ann"}'),
('EX001', 'Greeting', 3, 'Press Greet', 'Example', NULL, 'click', 'xpath', '//button[@id=''greet'']', 'N', '{}'),
('EX001', 'Greeting', 4, 'Check the greeting', 'Example', NULL, 'verifytext', 'id', 'out', 'N', '{"DS1":"Hello Ann"}'),
('EX001', 'Greeting', 5, 'Store the branch date', 'Example', 'brdate', 'storetext', 'css', '.brdate', 'N', '{}'),
('EX001', 'Greeting', 6, 'Type the stored date back', 'Example', NULL, 'enter', 'name', 'name', 'N', '{"DS1":"RUN:brdate"}'),
('EX001', 'Greeting', 7, 'Press Greet', 'Example', NULL, 'click', 'id', 'greet', 'N', '{}'),
('EX001', 'Greeting', 8, 'Check the greeting', 'Example', NULL, 'verifytext', 'id', 'out', 'N', '{"DS1":"Hello December 17, 2026"}'),
('EX002', 'Customer', 1, 'Open the example page', 'Example', NULL, 'navigate', NULL, NULL, 'Y', '{"DS1":"http://127.0.0.1:8000/page.html"}'),
('EX002', 'Customer', 2, 'Enter the common greeting', 'Example', NULL, 'enter', 'id', 'name', 'N', '{"DS1":"COMMON:greeting"}'),
('EX002', 'Customer', 3, 'Press Greet', 'Example', NULL, 'click', 'id', 'greet', 'N', '{}'),
('EX002', 'Customer', 4, 'Check the greeting', 'Example', NULL, 'verifytext', 'id', 'out', 'N', '{"DS1":"Hello World"}'),
('EX002', 'Customer', 5, 'Call the page as an API', 'Example', NULL, 'api', NULL, NULL, 'N', '{}'),
('EX002', 'Customer', 6, 'Store the branch date', 'Example', 'brdate', 'storetext', 'css', '.brdate', 'N', '{}'),
('EX002', 'Customer', 7, 'Insert a customer into ELCM', 'Example', NULL, 'insertcustomer', NULL, NULL, 'N', '{"DS1":"EXC001,Corporate,Example Traders Ltd,EXTRADERS"}');

INSERT INTO API (SCN_ID, STEP_ID, METHOD, URL, BODY, EXPECTED_STATUS) VALUES
('EX002', 5, 'GET', 'http://127.0.0.1:8000/page.html', NULL, 200);
