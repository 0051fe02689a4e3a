-- The school's cashless database (SQL Server): the tables and views that the app reads and writes.
-- Plain T-SQL; the linked-server, database and dbo prefixes are the app's business.

-- students, classes and the parents' logins
CREATE TABLE tblClassMaster (Id int PRIMARY KEY, Code varchar(20));
CREATE TABLE tblSection (Id int PRIMARY KEY, Code varchar(20));
CREATE TABLE tblClassSection (Id int PRIMARY KEY, ClassId int, SectionId int);
CREATE TABLE tblStudent (RollNo varchar(20) PRIMARY KEY, FirstName varchar(50), MiddleName varchar(50), LastName varchar(50),
    MachineCode varchar(20), L_UID varchar(20), UrgentNo varchar(20), ClassSectionId int, Accyr varchar(10),
    ParentMail varchar(100), TPIN varchar(10));
CREATE TABLE tblParentLogin (UserName varchar(50) PRIMARY KEY, Password varchar(50), RollNo varchar(20));
CREATE VIEW View_EpocketUser AS SELECT UserName, Password, RollNo FROM tblParentLogin;

-- UNISCentral: the card users' access groups (a bus, or 1199 for own transport) and the buses' positions
CREATE TABLE cAccessGroup (C_Code varchar(10) PRIMARY KEY, C_Name varchar(50));
CREATE TABLE tUser (L_ID varchar(20) PRIMARY KEY, C_AccessGroup varchar(10));
CREATE TABLE tBusLocation (TerminalId varchar(10), Latitude decimal(9,6), Longitude decimal(9,6), LocationTime datetime);

-- top-ups and purchases, kept by MachineCode
CREATE TABLE TopupHeader (TopupId int IDENTITY(1,1) PRIMARY KEY, MachineCode varchar(20), TopupDate datetime, TotalAmount decimal(18,2));
CREATE TABLE TopupDetails (TopupId int, RowNumber int, ItemId int, Quantity int, Amount decimal(18,2));
CREATE TABLE InvoiceHeader (InvoiceNo int IDENTITY(1,1) PRIMARY KEY, MachineCode varchar(20), InvoiceDate datetime, TotalAmount decimal(18,2));
CREATE TABLE BookShopItems (InvoiceNo int, MachineCode varchar(20), RowNumber int, ItemName varchar(100), Qty int, Amount decimal(18,2));
CREATE TABLE UNIFORMHeader (InvoiceNo int IDENTITY(1,1) PRIMARY KEY, MachineCode varchar(20), InvoiceDate datetime, TotalAmount decimal(18,2));
CREATE TABLE UNIFORMItems (InvoiceNo int, MachineCode varchar(20), RowNumber int, ItemName varchar(100), Qty int, Amount decimal(18,2));
CREATE TABLE ActivityHeader (InvoiceNo varchar(20) PRIMARY KEY, MachineCode varchar(20), InvoiceDate datetime, TotalAmount decimal(18,2),
    Status int, Included int);
CREATE TABLE ActivityItems (InvoiceNo varchar(20), RowNumber int, ItemName varchar(100), Qty int, Amount decimal(18,2));

-- canteen: the menu, the minimum balance, the parents' limits, the orders and their receipts
CREATE TABLE SubCategory (SubCatCode varchar(20) PRIMARY KEY, SubCatName varchar(100), TotalAmount decimal(18,2), CategoryId varchar(10), Flag char(1));
CREATE TABLE tblMinimumLimit ([Limit] decimal(18,2));
CREATE TABLE SetLimitCanteen (CompanyID varchar(10), MachineCode varchar(20) PRIMARY KEY, dailyLimit int, monthlyLimit int, yearlyLimit int, DateModified datetime);
CREATE TABLE CANTEENHeader (InvoiceNo int IDENTITY(1,1) PRIMARY KEY, CompanyID varchar(10), InvoiceDate datetime, MachineCode varchar(20),
    CategoryID varchar(10), TotalQuantity int, TotalVATExclude decimal(18,2), TotalVATAmount decimal(18,2), TotalAmount decimal(18,2),
    CreatedBy int, CreatedDate smalldatetime, HoldDate varchar(10), HoldTime varchar(10), PunchDate varchar(10), PunchTime varchar(10),
    OnlineOrder int, DeliveryStatus int);
CREATE TABLE CANTEENItems (InvoiceNo int, MachineCode varchar(20), RowNumber int, ItemCode varchar(20), ItemName varchar(100), Qty int,
    UnitPrice decimal(18,2), AmtExcludeVAT decimal(18,2), VATPer decimal(5,2), VATAmount decimal(18,2), Amount decimal(18,2));
CREATE TABLE CANTEENReceiptNum (ReceiptNo int IDENTITY(1,1) PRIMARY KEY, MachineCode varchar(20), InvoiceNo int, UrgentNo varchar(20),
    SMSReferenceNo varchar(50), SMSMessage varchar(500), Report varchar(20));

-- slots at the fee counter, by class; C_Date and SlotDate are yyyyMMdd
CREATE TABLE BookingSlotsMaster (Id int IDENTITY(1,1) PRIMARY KEY, C_Date varchar(8), ClassId int, SlotsAvailable int);
CREATE TABLE BookedSlots (RollNo varchar(20), SlotId int, SlotDate varchar(8), CreatedDate datetime);

-- the balance: top-ups less bookshop, uniform, canteen and activity purchases
CREATE VIEW View_Balance AS
SELECT st.RollNo AS Rollno,
    ISNULL((SELECT SUM(t.TotalAmount) FROM TopupHeader t WHERE t.MachineCode = st.MachineCode), 0)
    - ISNULL((SELECT SUM(b.TotalAmount) FROM InvoiceHeader b WHERE b.MachineCode = st.MachineCode), 0)
    - ISNULL((SELECT SUM(u.TotalAmount) FROM UNIFORMHeader u WHERE u.MachineCode = st.MachineCode), 0)
    - ISNULL((SELECT SUM(c.TotalAmount) FROM CANTEENHeader c WHERE c.MachineCode = st.MachineCode), 0)
    - ISNULL((SELECT SUM(a.TotalAmount) FROM ActivityHeader a WHERE a.MachineCode = st.MachineCode AND a.Status = 0 AND a.Included = 1), 0)
    AS BalanceAmt
FROM tblStudent st;

-- the canteen limits with what was spent at the canteen today, this month and this year
CREATE VIEW VW_CanteenLimit AS
SELECT l.MachineCode, l.dailyLimit AS DailyLimit, l.monthlyLimit AS MonthlyLimit, l.yearlyLimit AS YearlyLimit,
    ISNULL((SELECT SUM(c.TotalAmount) FROM CANTEENHeader c WHERE c.MachineCode = l.MachineCode
        AND CAST(c.InvoiceDate AS date) = CAST(GETDATE() AS date)), 0) AS DailyAmt,
    ISNULL((SELECT SUM(c.TotalAmount) FROM CANTEENHeader c WHERE c.MachineCode = l.MachineCode
        AND YEAR(c.InvoiceDate) = YEAR(GETDATE()) AND MONTH(c.InvoiceDate) = MONTH(GETDATE())), 0) AS MonthAmt,
    ISNULL((SELECT SUM(c.TotalAmount) FROM CANTEENHeader c WHERE c.MachineCode = l.MachineCode
        AND YEAR(c.InvoiceDate) = YEAR(GETDATE())), 0) AS YearlyAmt
FROM SetLimitCanteen l;
