-- The restaurant's SQL Server: the menu's products and the orders sent from the app.
-- The restaurant's staff set orderWaitTime (999 waiting, 1-998 minutes, 0 ready, 1000 fake,
-- 1001 cancelled) and orderInfo; the app sets the notification flags once it has notified.
CREATE TABLE products (
	product_id INT IDENTITY(1,1) PRIMARY KEY,
	product_type INT NOT NULL,
	product_name_en NVARCHAR(100) NOT NULL,
	product_name_fi NVARCHAR(100) NOT NULL,
	product_price DECIMAL(10,2) NOT NULL,
	product_sale_price DECIMAL(10,2) NOT NULL
);

CREATE TABLE mobileorders (
	orderId INT IDENTITY(1,1) PRIMARY KEY,
	orderDate DATETIME NOT NULL DEFAULT GETUTCDATE(),
	orderProductIds NVARCHAR(1000) NOT NULL,
	orderProducts NVARCHAR(4000) NOT NULL,
	orderTotal DECIMAL(10,2) NOT NULL,
	orderDeviceId NVARCHAR(100),
	orderCompanyId NVARCHAR(20) NOT NULL,
	orderWaitTime INT NOT NULL DEFAULT 999,
	orderInfo NVARCHAR(1000) NOT NULL DEFAULT '',
	orderNotificationWait INT NOT NULL DEFAULT 0,
	orderNotificationReady INT NOT NULL DEFAULT 0
);
