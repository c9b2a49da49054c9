-- MariaDB schema for the DAOs' SQL. Loaded by scripts/servers.sh (as root over the local socket).
CREATE USER IF NOT EXISTS 'graph'@'localhost' IDENTIFIED BY 'graph';
CREATE USER IF NOT EXISTS 'graph'@'127.0.0.1' IDENTIFIED BY 'graph';
GRANT ALL PRIVILEGES ON *.* TO 'graph'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'graph'@'127.0.0.1';
