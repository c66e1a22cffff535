CREATE TABLE IF NOT EXISTS job (id BIGSERIAL PRIMARY KEY, name TEXT, job_type TEXT, parameters TEXT, cron TEXT);
CREATE TABLE IF NOT EXISTS job_execution (id BIGSERIAL PRIMARY KEY, job_id BIGINT, date TIMESTAMP, end_date TIMESTAMP, status TEXT);
CREATE TABLE IF NOT EXISTS job_log (id BIGSERIAL PRIMARY KEY, job_execution_id BIGINT, date TIMESTAMP, value TEXT, status TEXT);
CREATE TABLE IF NOT EXISTS job_has_station (job_id BIGINT, code TEXT, data_type TEXT);
CREATE TABLE IF NOT EXISTS qesout_journal (id BIGSERIAL PRIMARY KEY, station_code TEXT, send_date TIMESTAMP,
  integration_date TIMESTAMP, cancel_date TIMESTAMP, status TEXT, edit BOOLEAN);
CREATE TABLE IF NOT EXISTS qesout_export_overview (station_id INT, code TEXT, name TEXT, city TEXT, num TEXT,
  start_date TIMESTAMP, end_date TIMESTAMP, export_date TIMESTAMP, export_status INT, export_exec_id BIGINT, ack_date TIMESTAMP,
  ack_status INT, ack_exec_id BIGINT, last_exec_date TIMESTAMP, last_exec_status INT, last_exec_id BIGINT, network_id INT);
