-- Stand-in of the host platform: its first data, one company with one department,
-- an administrator (password admin) and two users (password 123456). PASSWORD is the lower-case
-- hex MD5 of the password.
INSERT INTO ORGCOMPANY (ID, COMPANYNAME, ORDERINDEX) VALUES ('company1', 'Demo Company', 1);

INSERT INTO ORGDEPARTMENT (ID, COMPANYID, PARENTDEPARTMENTID, DEPARTMENTNAME, ORDERINDEX)
	VALUES ('dept1', 'company1', NULL, 'Head Office', 1);

INSERT INTO ORGROLE (ID, ROLENAME, CATEGORYNAME) VALUES ('admin', 'Administrator', 'System');
INSERT INTO ORGROLE (ID, ROLENAME, CATEGORYNAME) VALUES ('staff', 'Staff', 'General');

INSERT INTO ORGUSER (ID, USERID, USERNAME, PASSWORD, DEPARTMENTID, USERNO, UNIQUEID, CLOSED, ORDERINDEX)
	VALUES ('u-admin', 'admin', 'Administrator', '21232f297a57a5a743894a0e4a801fc3', 'dept1', '0001', 'u-admin', 0, 1);
INSERT INTO ORGUSER (ID, USERID, USERNAME, PASSWORD, DEPARTMENTID, USERNO, UNIQUEID, CLOSED, ORDERINDEX)
	VALUES ('u-user1', 'user1', 'User One', 'e10adc3949ba59abbe56e057f20f883e', 'dept1', '0002', 'u-user1', 0, 2);
INSERT INTO ORGUSER (ID, USERID, USERNAME, PASSWORD, DEPARTMENTID, USERNO, UNIQUEID, CLOSED, ORDERINDEX)
	VALUES ('u-user2', 'user2', 'User Two', 'e10adc3949ba59abbe56e057f20f883e', 'dept1', '0003', 'u-user2', 0, 3);

INSERT INTO ORGUSERROLE (ID, USERID, ROLEID) VALUES ('ur1', 'admin', 'admin');
INSERT INTO ORGUSERROLE (ID, USERID, ROLEID) VALUES ('ur2', 'user1', 'staff');
INSERT INTO ORGUSERROLE (ID, USERID, ROLEID) VALUES ('ur3', 'user2', 'staff');

-- One permission category with two permissions; the first is assigned to the role staff. No
-- resource is guarded, and there is no access-control entry, manager or navigation entry.
INSERT INTO SYSPERMISSION (ID, PERMISSIONNAME, CATEGORYNAME) VALUES ('perm1', 'Field apps', 'Mobile');
INSERT INTO SYSPERMISSION (ID, PERMISSIONNAME, CATEGORYNAME) VALUES ('perm2', 'Office apps', 'Mobile');
INSERT INTO SYSPERMISSIONASSN (ID, PERMISSIONID, ASSNTYPE, ASSIGNMENTID) VALUES ('pa1', 'perm1', 'role', 'staff');
