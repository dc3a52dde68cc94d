-- Application schema, version 1.0.0 (run by InitDBService at start when db_version('app') is older).
-- H2 in MySQL mode (see 009 database.properties). Table and column names follow the entities
-- (BeetlSQL UnderlinedNameConversion: camelCase -> camel_case, or @Table/@Column) and the raw SQL of
-- the DAOs. "if not exists": H2 commits each DDL statement, so a re-run after a failed start is harmless.

-- user (020 login.entity.User + BaseUser; 004 UserDao)
create table if not exists user_info (
  id varchar(64) not null primary key,
  user_id varchar,
  user_type varchar,
  user_name varchar,
  account varchar,
  password varchar,
  mobilephone varchar,
  email varchar,
  company varchar,
  department_code varchar,
  department_name varchar,
  post_code varchar,
  post_name varchar,
  photo_url varchar,
  token varchar,
  is_login varchar,
  sync_switch int,
  improve_tip_show varchar,
  join_improve varchar,
  created_date datetime,
  modifed_date datetime
);

-- customer (024 device.entity.Customer; 004 CustomerDao)
create table if not exists customer (
  id varchar(64) not null primary key,
  name varchar,
  type varchar,
  customer_category varchar,
  customer_code varchar,
  contact_person varchar,
  contact_person_phone varchar,
  contact_person_role varchar,
  province varchar,
  country varchar,
  address varchar,
  email varchar,
  remark varchar,
  is_authentication boolean,
  user_id varchar,
  created_date datetime,
  version_date datetime,
  version bigint,
  is_sync int default 0,
  is_deleted int default 0
);

-- device group (024 device.entity.DeviceGroup; 004 DeviceGroupDao: type, sort_index)
create table if not exists device_group (
  id varchar(64) not null primary key,
  name varchar,
  names varchar,
  parent_id varchar,
  parent_ids varchar,
  tree_sort bigint,
  tree_sorts varchar,
  tree_level int,
  tree_leaf varchar,
  type varchar,
  sort_index int,
  label varchar,
  group_contact_person varchar,
  group_contact_person_phone varchar,
  remark varchar,
  user_id varchar,
  created_date datetime,
  version_date datetime,
  version bigint,
  is_sync int default 0,
  is_deleted int default 0
);

-- device (024 device.entity.Device; 004 DeviceDao insert; 024 DeviceSql column list)
create table if not exists device (
  id varchar(64) not null primary key,
  plugin_id varchar,
  uri varchar,
  name varchar,
  vendor_id varchar,
  type varchar,
  model varchar,
  serial_number varchar,
  hardware_version varchar,
  software_version varchar,
  patch_version varchar,
  patch_version_state varchar,
  patch_file_name varchar,
  patch_file_md5 varchar,
  last_state varchar,
  state_remark varchar,
  state_refresh_time datetime,
  customer_id varchar,
  group_id varchar,
  project_code varchar,
  protocol varchar,
  restful_protocol varchar,
  transmission_protocol varchar,
  ip varchar,
  port int,
  com_port varchar,
  baud_rate varchar,
  encoding varchar,
  username varchar,
  super_username varchar,
  password varchar,
  super_password varchar,
  enable_mode varchar,
  read_community varchar,
  write_community varchar,
  snmp_status varchar,
  machine_agent_id varchar,
  device_role varchar,
  device_role_name varchar,
  database_name varchar,
  is_net_node varchar,
  agree_improve varchar,
  machine_room varchar,
  cabinet varchar,
  location_u varchar,
  guarantee_status varchar,
  shipment datetime,
  guarantee_start datetime,
  guarantee_end datetime,
  is_upload int,
  user_id varchar,
  created_by varchar,
  modified_by varchar,
  created_date datetime,
  modified_date datetime,
  version_date datetime,
  version bigint,
  is_sync int default 0,
  is_deleted int default 0
);

-- jump hosts (024 device.entity.MachineAgent)
create table if not exists machine_agent (
  id varchar(64) not null primary key,
  name varchar,
  protocol varchar,
  ip varchar,
  port int,
  username varchar,
  password varchar,
  customer_id varchar,
  user_id varchar,
  create_time datetime,
  version bigint,
  is_sync int default 0,
  is_deleted int default 0
);

-- per-user table column settings (024 device.entity.TableColumnSetting)
create table if not exists table_column_setting (
  id varchar(64) not null primary key,
  user_id varchar,
  type int,
  columns varchar,
  create_time datetime
);

-- task package history (004 TaskPackageHistoryDao; 024/026 raw SQL; TaskPackageHistory::getCreateTime)
create table if not exists task_package_history (
  id varchar(64) not null primary key,
  task_name varchar,
  task_count int,
  aborted_task_count int,
  type varchar,
  state varchar,
  begin_time datetime,
  end_time datetime,
  elapsed_seconds bigint,
  customer_id varchar,
  customer_name varchar,
  group_id varchar,
  group_name varchar,
  user_id varchar,
  create_time datetime
);

-- toolkit (004 ToolkitDao)
create table if not exists toolkit (
  id varchar(64) not null primary key,
  tool_id varchar,
  name varchar,
  type varchar,
  ref_type varchar,
  url varchar,
  icon_url varchar,
  update_url varchar,
  version varchar,
  user_id varchar,
  created_date datetime,
  modifed_date datetime
);

-- remote assistance history (035 RemoteHistoryDao)
create table if not exists remote_history (
  id varchar(64) not null primary key,
  user_id varchar,
  remote_id varchar,
  ip varchar,
  protocol varchar,
  log_name varchar,
  remark varchar,
  created_date datetime,
  modified_date datetime,
  is_deleted int default 0
);

-- inspection templates (024 template.entity.*)
create table if not exists template (
  id varchar(64) not null primary key,
  name varchar,
  describe varchar,
  driver_id varchar,
  parent_id varchar,
  type int,
  template_group_id varchar,
  template_group_name varchar,
  file_path varchar,
  protocol int,
  platform int,
  include_suitable_device boolean,
  user_id varchar,
  user_type varchar,
  user_name varchar,
  create_time datetime,
  update_time datetime,
  version int
);

create table if not exists template_update_record (
  id varchar(64) not null primary key,
  template_id varchar,
  cmd_set varchar,
  rule_set varchar,
  type int,
  history varchar,
  create_time varchar,
  update_time varchar,
  version int
);

create table if not exists template_product (
  id varchar(64) not null primary key,
  template_id varchar,
  content_id varchar,
  template_check_item_id varchar,
  product_line varchar,
  product_series varchar,
  product_model varchar,
  product_platform varchar
);

create table if not exists template_fault_feature (
  id varchar(64) not null primary key,
  template_id varchar,
  template_product_content_id varchar,
  feature_id varchar,
  features_name varchar
);

create table if not exists api_feature (
  id varchar(64) not null primary key,
  template_id varchar,
  template_product_content_id varchar,
  parent_id varchar,
  features_id varchar,
  features_name varchar,
  features_version int,
  function_type varchar,
  algorithm_type varchar,
  suitable_device int,
  riip_rule_id varchar,
  conclusion varchar,
  fault_type varchar,
  fault_remark varchar,
  advice varchar
);

create table if not exists product (
  id varchar(64) not null primary key,
  content varchar,
  content_id varchar,
  parent_id varchar
);

-- toolkit catalogue and upgrade support (025 toolkit.entity.*)
create table if not exists toolkit_desc (
  id varchar(64) not null primary key,
  tool_id varchar,
  toolkit_type_code varchar,
  tool_name varchar,
  tool_title varchar,
  tool_type int,
  sort int,
  tool_icon varchar,
  icon_path varchar,
  video_qrcode varchar,
  web_url varchar,
  download_url varchar,
  file_md5 varchar,
  exe_launch_name varchar,
  description varchar,
  extension_commands varchar,
  version int,
  is_new boolean,
  new_flag_version varchar,
  create_time datetime
);

create table if not exists toolkit_script_file (
  id varchar(64) not null primary key,
  script_type varchar,
  script_filename varchar,
  toolkit varchar,
  model varchar,
  is_common_script boolean,
  version int,
  file_type varchar
);

create table if not exists upgrade_support_device (
  id varchar(64) not null primary key,
  support_device_model varchar,
  support_device_series varchar,
  support_software_platform varchar,
  sync_cloud varchar,
  create_by varchar,
  create_date datetime,
  modify_by varchar,
  modify_date datetime
);

create table if not exists patch_upgrade_support_device (
  id varchar(64) not null primary key,
  device_model varchar,
  device_software_version varchar,
  patch_version varchar,
  create_by varchar,
  create_date datetime,
  modify_by varchar,
  modify_date datetime
);

-- batch configuration (026 batchconfig.entity.*)
create table if not exists batch_config_opening_task (
  id varchar(64) not null primary key,
  task_name varchar,
  customer_id varchar,
  customer_name varchar,
  progress varchar,
  config_time datetime,
  config_file_count int,
  device_count int,
  com_port varchar,
  baud_rate varchar,
  username varchar,
  super_username varchar,
  password varchar,
  super_password varchar,
  default_password varchar,
  match_method varchar,
  enable_timestamp boolean,
  command_execute_interval int,
  enable_auto_save boolean,
  create_by varchar,
  create_time datetime,
  is_delete boolean
);

create table if not exists batch_config_task_stat (
  id varchar(64) not null primary key,
  task_type int,
  task_name varchar,
  config_time datetime,
  config_id varchar,
  idx int,
  task_state varchar,
  device_name varchar,
  device_ip varchar,
  device_model varchar,
  device_serial_number varchar,
  exception_reason varchar,
  user_id varchar,
  user_name varchar,
  user_type varchar,
  uploaded boolean,
  deleted boolean
);

-- configuration generation (027 config_gen.entity.*; DataEntity: id, is_delete, create_date)
create table if not exists config_gen_task (
  id varchar(64) not null primary key,
  task_name varchar,
  task_type varchar,
  customer_id varchar,
  customer_name varchar,
  quantity_type varchar,
  export_file_type varchar,
  export_file_name varchar,
  variable_file_name varchar,
  num int,
  user_id varchar,
  user_type int,
  user_name varchar,
  create_date datetime,
  is_delete boolean default false
);

create table if not exists config_gen_task_command (
  id varchar(64) not null primary key,
  task_id varchar,
  command clob,
  command_html clob,
  create_date datetime,
  is_delete boolean default false
);

create table if not exists config_gen_template_command (
  id varchar(64) not null primary key,
  template_id varchar,
  command clob,
  command_html clob,
  source varchar,
  create_date datetime,
  is_delete boolean default false
);

-- uncaught exception log (001 common.entity.UnCatchExceptionLog)
create table if not exists un_catch_exception_log (
  id varchar(64) not null primary key,
  machine_uuid varchar,
  os varchar,
  os_bits varchar,
  current_memory varchar,
  physical_memory varchar,
  jvm_max varchar,
  jvm_total varchar,
  jvm_free varchar,
  cpu_percent varchar,
  cpu_type varchar,
  cpu_core_num int,
  cpu_frequency varchar,
  cpu_num varchar,
  ip varchar,
  error_id varchar,
  error_msg varchar,
  error_log varchar,
  user_name varchar,
  user_id varchar,
  version varchar,
  send varchar,
  create_time datetime
);

-- usage statistics kept locally until uploaded (001 common.entity.StatLocalPv/StatLocalFunc/StatFailLog)
create table if not exists stat_local_pv (
  id varchar(64) not null primary key,
  user_id varchar,
  user_name varchar,
  user_type varchar,
  group_id varchar,
  machine_uuid varchar,
  stat_id varchar,
  stat_name varchar,
  app_version varchar,
  app_id varchar,
  created_date datetime,
  is_upload int default 0
);

create table if not exists stat_local_func (
  id varchar(64) not null primary key,
  user_id varchar,
  user_name varchar,
  user_type varchar,
  group_id varchar,
  machine_uuid varchar,
  stat_id varchar,
  stat_name varchar,
  content varchar,
  app_version varchar,
  app_id varchar,
  created_date datetime,
  is_upload int default 0
);

create table if not exists stat_fail_log (
  id varchar(64) not null primary key,
  url varchar,
  field_name varchar,
  field_value varchar,
  error_message varchar,
  created_date datetime
);

-- the application's schema version (InitDBService reads module_id 'app'; P2UpdateService lists the
-- visible rows with their p2 feature: the application feature)
merge into db_version (module_id, version_id, is_visible, feature_id) key (module_id)
  values ('app', '1.0.0', true, 'com.prirarix.pctool.mainapp.feature.feature.group');

-- 024_plugins
-- machine agents (jump hosts) of a customer (024 MachineAgent)
create table if not exists machine_agent (
  id varchar(64) not null primary key,
  name varchar,
  protocol varchar,
  ip varchar,
  port int,
  username varchar,
  password varchar,
  customer_id varchar,
  user_id varchar,
  create_time datetime,
  is_sync int default 0,
  is_deleted int default 0,
  version bigint
);

-- the device table's columns per user (024 TableColumnSetting)
create table if not exists table_column_setting (
  id varchar(64) not null primary key,
  user_id varchar,
  type int,
  columns varchar,
  create_time datetime
);

-- the rest of 024 Device's columns
alter table device add column if not exists agree_improve varchar;
alter table device add column if not exists restful_protocol varchar;
alter table device add column if not exists baud_rate varchar;
alter table device add column if not exists patch_version_state varchar;
alter table device add column if not exists patch_file_name varchar;
alter table device add column if not exists patch_file_md5 varchar;
alter table device add column if not exists transmission_protocol varchar;
alter table device add column if not exists state_refresh_time datetime;
alter table device add column if not exists machine_room varchar;
alter table device add column if not exists cabinet varchar;
alter table device add column if not exists location_u varchar;
alter table device add column if not exists guarantee_status varchar;
alter table device add column if not exists shipment datetime;
alter table device add column if not exists guarantee_start datetime;
alter table device add column if not exists guarantee_end datetime;
alter table device add column if not exists created_by varchar;
alter table device add column if not exists modified_by varchar;

-- 014_home
-- function on/off switches of the home settings (014 home.entity.FunctionSetting; FunctionSettingDao:
-- id = the function's plugin id, title, status 0 closed / 1 open); filled with the defaults on first read
create table if not exists function_setting (
  id varchar(64) not null primary key,
  title varchar,
  status int
);

-- 025_toolkit
-- Toolbox categories (025 toolkit.entity.ToolkitType; ToolkitTypeDao: type_code, sort)
create table if not exists toolkit_type (
  id varchar(64) not null primary key,
  type_code varchar,
  name varchar,
  sort int,
  icon varchar,
  sel_icon varchar,
  indent int,
  create_time datetime
);

-- the tools a user keeps (025 toolkit.entity.Toolkit: home-page order, "my tools", installed programs)
alter table toolkit add column if not exists sort int;

-- batch software upgrade task packages (025 toolkit.entity.TaskPackageHistory)
alter table task_package_history add column if not exists remark varchar;
alter table task_package_history add column if not exists progress int;
alter table task_package_history add column if not exists device_failed_count int;

-- patch upgrade task packages and per-device results (025 toolkit.entity.UpgradeTaskPackageHistory,
-- UpgradeTaskResult; PatchUpgradeService raw SQL on upgrade_task_result, task_package_id, is_deleted)
create table if not exists upgrade_task_package_history (
  id varchar(64) not null primary key,
  task_name varchar,
  type varchar,
  state varchar,
  task_count int,
  aborted_task_count int,
  begin_time datetime,
  end_time datetime,
  elapsed_seconds bigint,
  user_id varchar,
  is_deleted int default 0,
  create_time datetime,
  customer_name varchar,
  group_name varchar
);

create table if not exists upgrade_task_result (
  id varchar(64) not null primary key,
  task_package_id varchar,
  task_name varchar,
  type varchar,
  device_id varchar,
  device_ip varchar,
  device_name varchar,
  device_model varchar,
  serial_number varchar,
  software_version varchar,
  patch_version varchar,
  patch_version_state varchar,
  patch_file_name varchar,
  patch_md5 varchar,
  release_note_md5 varchar,
  task_before_patch_version varchar,
  task_after_patch_version varchar,
  task_end_state varchar,
  progress int,
  progress_text varchar,
  task_elapsed_seconds bigint,
  customer_id varchar,
  customer_name varchar,
  group_id varchar,
  group_name varchar,
  is_deleted int default 0,
  create_by varchar,
  create_date datetime,
  modify_by varchar,
  modify_date datetime
);

-- usage records kept until uploaded (025 toolkit.entity.PatchUpgradeRecord, UpgradeRecord)
create table if not exists patch_upgrade_record (
  id varchar(64) not null primary key,
  task_name varchar,
  task_type varchar,
  last_state varchar,
  refresh_date varchar,
  device_name varchar,
  device_model varchar,
  device_type varchar,
  ip varchar,
  port int,
  protocol varchar,
  serial_number varchar,
  hardware_version varchar,
  software_version varchar,
  patch_version varchar,
  patch_version_state varchar,
  patch_file_name varchar,
  patch_md5 varchar,
  task_before_patch_version varchar,
  task_after_patch_version varchar,
  task_state varchar,
  execute_date varchar,
  uploaded_patch_date varchar,
  customer_name varchar,
  group_name varchar,
  log_info varchar,
  user_id varchar,
  user_name varchar,
  user_type varchar,
  app_version varchar,
  is_upload int default 0,
  create_by varchar,
  create_date datetime
);

create table if not exists upgrade_record (
  id varchar(64) not null primary key,
  user_id varchar,
  user_name varchar,
  user_type varchar,
  machine_uuid varchar,
  stat_id varchar,
  app_id varchar,
  app_version varchar,
  content varchar,
  stat_name varchar,
  group_id varchar,
  device_name varchar,
  device_model varchar,
  device_ip varchar,
  device_sn varchar,
  hardware_version varchar,
  file_name varchar,
  start_date varchar,
  finish_date varchar,
  spend_time int,
  soft_version varchar,
  end_version varchar,
  state varchar,
  state_detail varchar,
  task_name varchar,
  open_validate varchar,
  customer_name varchar,
  group_name varchar,
  is_upload int default 0,
  created_date datetime
);

-- 025 toolkit.entity.PatchUpgradeDemand (only its DAO refers to it)
create table if not exists patch_upgrade_demand (
  id varchar(64) not null primary key
);

-- Toolbox categories: an empty toolkit table is filled from the cloud catalogue (/anno/api/tk/getAllToolkits) with
-- its tools only (ToolkitService.insertToolkitsBatch), which are listed by these categories.
merge into toolkit_type (id, type_code, name, sort, indent, create_time) key (type_code) values
  ('tt-network-calc', 'network_calc', '网络计算', 1, 0, now()),
  ('tt-config-analyse', 'config_analyse', '配置分析', 2, 0, now()),
  ('tt-network-service', 'network_service', '网络服务', 3, 0, now()),
  ('tt-device-manage', 'device_manage', '设备运维', 4, 0, now());

-- 027_configgen: task records (one generated config file each) and the template library
-- (config_gen.entity.ConfigGenTaskRecord, ConfigGenTemplate; DataEntity: id, is_delete, create_date)
create table if not exists config_gen_task_record (
  id varchar(64) not null primary key,
  task_id varchar(64),
  device_ip varchar,
  device_sn varchar,
  device_name varchar,
  device_position varchar,
  user_id varchar,
  user_type int,
  user_name varchar,
  file_name varchar,
  bson_path varchar,
  is_upload boolean default false,
  create_date datetime,
  is_delete boolean default false
);

create table if not exists config_gen_template (
  id varchar(64) not null primary key,
  name varchar,
  source varchar,
  user_id varchar,
  user_type int,
  user_name varchar,
  create_date datetime,
  is_delete boolean default false
);

-- 023_plugins
-- results of one device in an inspection / log-collection package (023 inspect.entity.TaskResult; TaskResultDao,
-- TotalReportService and InspectPageJsHandler raw SQL); enums are stored by name, upload states 0 = not uploaded
create table if not exists inspect_task_result (
  id bigint auto_increment primary key,
  task_id varchar,
  task_package_id varchar,
  task_type varchar,
  task_type_additional_info varchar,
  task_created_date datetime,
  task_end_state varchar,
  task_abort_reason varchar,
  task_elapsed_seconds bigint default 0,
  collect_start_date datetime,
  collect_end_date datetime,
  analysis_start_date datetime,
  analysis_end_date datetime,
  device_id varchar,
  device_ip varchar,
  device_name varchar,
  device_type varchar,
  device_model varchar,
  device_region varchar,
  device_role varchar,
  device_role_name varchar,
  serial_number varchar,
  software_version varchar,
  hardware_version varchar,
  patch_version varchar,
  start_time varchar,
  up_time varchar,
  slots varchar,
  master varchar,
  slaves varchar,
  customer_id varchar,
  customer_name varchar,
  group_id varchar,
  group_name varchar,
  user_id varchar,
  user_name varchar,
  user_type varchar,
  business_type varchar,
  project_code varchar,
  app_plugin_id varchar,
  app_plugin_version int,
  rule_result_all_items_count int default 0,
  rule_result_score int default 0,
  rule_result_ok_items_count int default 0,
  rule_result_risk_items_count int default 0,
  rule_result_problem_items_count int default 0,
  rule_result_to_be_comfired_items_count int default 0,
  upload_state int default 0,
  upload_state_report int default 0,
  import_log_path varchar,
  log_timestamp_mark int default 0
);
create index if not exists idx_inspect_task_result_package on inspect_task_result (task_package_id);

-- the rest of 023 TaskPackageHistory's columns (speed, statistics report switch, business type, project code)
alter table task_package_history add column if not exists task_package_speed varchar;
alter table task_package_history add column if not exists generate_statistics_report boolean;
alter table task_package_history add column if not exists business_type varchar;
alter table task_package_history add column if not exists project_code varchar;

-- .logx files imported for batch decryption (023 inspect.entity.DecryptionLogFile; DecryptionLogFileDao and
-- DecryptionLogFileService raw SQL); file_save_path is set once the file is converted
create table if not exists decryption_log_file (
  id int auto_increment primary key,
  batch varchar,
  file_name varchar,
  file_path varchar,
  file_size bigint,
  file_save_path varchar,
  is_success boolean,
  failure_reason varchar,
  consuming_time bigint,
  is_sync_cloud boolean default false,
  creat_by varchar,
  creat_by_name varchar,
  creat_time datetime
);

-- 026_batchconfig
-- batch configuration task bundles, one row per run or per scheduled task (026 batchconfig.entity.BatchConfigTaskBundle;
-- BatchConfigTaskBundleDao and BatchConfigOldDataCompatibleService raw SQL); enums are stored by name
create table if not exists batch_config_task_bundle (
  id varchar(64) not null primary key,
  task_name varchar,
  customer_id varchar,
  customer_name varchar,
  group_id varchar,
  group_name varchar,
  device_count int,
  device_failed_count int,
  elapsed_seconds int,
  begin_time datetime,
  end_time datetime,
  auto_save boolean,
  enable_timestamp boolean,
  command_execute_interval_seconds int,
  type varchar,
  state varchar,
  created_by varchar,
  created_time datetime,
  deleted boolean default false
);

-- one device's task in a bundle (026 BatchConfigTaskInfo; idx = the device's place in the bundle, its tasks/<idx> folder;
-- state = BaseTask.State name)
create table if not exists batch_config_task (
  id varchar(64) not null primary key,
  bundle_id varchar,
  idx int,
  device_id varchar,
  device_name varchar,
  device_model varchar,
  device_ip varchar,
  device_serial_number varchar,
  error_msg varchar,
  state varchar,
  created_by varchar,
  created_time datetime,
  deleted boolean default false
);
create index if not exists idx_batch_config_task_bundle on batch_config_task (bundle_id);

-- configuration files imported into an opening-scene task (026 BatchConfigOpeningConfigFile; task_state = the
-- TaskBundleState text, idx = import order)
create table if not exists batch_config_opening_config_file (
  id varchar(64) not null primary key,
  task_id varchar,
  idx int,
  file_name varchar,
  file_path varchar,
  task_state varchar,
  is_executed boolean,
  device_name varchar,
  device_ip varchar,
  device_model varchar,
  device_serial_number varchar,
  exception_reason varchar,
  create_time datetime,
  update_time datetime,
  is_delete boolean default false
);

-- old device-config task packages are moved into the tables above once (BatchConfigOldDataCompatibleService reads
-- task_package_history.is_deleted)
alter table task_package_history add column if not exists is_deleted int default 0;
