/*
 * Keeps inspection templates in step across three places: database rows (templates, their product
 * links and fault features), the template files under the template directory, and the cloud
 * service. Adding or editing a custom template writes the rows inside one DSTransactionManager
 * transaction and then builds the template file on a worker thread; a failure there rolls the rows
 * back. Importing, downloading and the startup refresh all go through parseTemplateFile, which
 * reads a template file's index, rewrites its rows and fills the product tree on a background
 * thread. checkUpdate runs the refresh under a static uploading flag, with standard files backed
 * up and restored around the download. Shared state is that flag, the file remembered between
 * checkTemplate and confirmImportExistTemplate, and a lock that keeps concurrent product-tree
 * inserts from racing.
 */
package com.prirarix.pctool.plugins.template.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.json.JSONUtil;

import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.common.util.hardware.PerformanceUtils;
import com.prirarix.pctool.crt.extension.inspect.entity.DevicePlatform;
import com.prirarix.pctool.crt.template.constants.TemplateConstants;
import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.entity.StatisticFeatureEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.DriverTypeEnum;
import com.prirarix.pctool.crt.template.entity.enums.FeatureSourceEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateProtocolEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateTypeEnum;
import com.prirarix.pctool.crt.template.parser.DriverParser;
import com.prirarix.pctool.crt.template.parser.FeatureParser;
import com.prirarix.pctool.crt.template.parser.TemplateBsonParser;
import com.prirarix.pctool.crt.template.parser.TemplateParser;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;
import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.enums.DeviceEventEnum;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.inspect.misc.PreCompliedInspectorPool;
import com.prirarix.pctool.plugins.device.inspect.util.PageBean;
import com.prirarix.pctool.plugins.device.misc.DeviceBatchLoginExecutor;
import com.prirarix.pctool.plugins.device.misc.DialogManager;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.template.controller.jshandler.TemplateAddJsHandler;
import com.prirarix.pctool.plugins.template.dao.ApiFeatureDao;
import com.prirarix.pctool.plugins.template.dao.ProductDao;
import com.prirarix.pctool.plugins.template.dao.TemplateDao;
import com.prirarix.pctool.plugins.template.dao.TemplateFaultFeatureDao;
import com.prirarix.pctool.plugins.template.dao.TemplateProductDao;
import com.prirarix.pctool.plugins.template.dao.TemplateUpdateRecordDao;
import com.prirarix.pctool.plugins.template.entity.ApiFeature;
import com.prirarix.pctool.plugins.template.entity.Driver;
import com.prirarix.pctool.plugins.template.entity.Product;
import com.prirarix.pctool.plugins.template.entity.ProductInfo;
import com.prirarix.pctool.plugins.template.entity.Template;
import com.prirarix.pctool.plugins.template.entity.TemplateFaultFeature;
import com.prirarix.pctool.plugins.template.entity.TemplateProduct;
import com.prirarix.pctool.plugins.template.entity.TemplateUpdateRecord;
import com.prirarix.pctool.plugins.template.i18n.TemplateNLSMessage;
import com.prirarix.pctool.plugins.template.misc.producer.DriverProducer;
import com.prirarix.pctool.plugins.template.misc.producer.FeatureProducer;
import com.prirarix.pctool.plugins.template.misc.producer.StateCheckFeatureProducer;
import com.prirarix.pctool.plugins.template.misc.producer.StatisticFeatureProducer;
import com.prirarix.pctool.plugins.template.misc.producer.TemplateProducer;
import com.prirarix.pctool.plugins.template.pojo.bo.CheckItemSzdnDTO;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateAddDTO;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateDTO;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateHistoryDTO;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateProductDTO;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateSelectorDTO;
import com.prirarix.pctool.plugins.template.pojo.dto.SzdnProductDto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.DSTransactionManager;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is a singleton, so currentImportTemplate and lock are shared by every caller the
 * injector serves.
 */
@Creatable
@Singleton
public class TemplateService {

	private static final Logger LOGGER = LoggerFactory.getLogger(TemplateService.class);
	/**
	 * Static and volatile, so a run started through any instance is seen by every thread that
	 * calls isUploading.
	 */
	private static volatile boolean uploading = false;

	/**
	 * Map key the tree views read as the node text; getAllCustomTemplateList and
	 * getCloudTemplateList both fill it from the template name.
	 */
	private static final String LABEL = "label";
	@Inject
	private TemplateDao templateDao;

	@Inject
	private TemplateProductService templateProductService;

	@Inject
	private FeatureService featureService;

	@Inject
	private ProductDao productDao;

	@Inject
	private TemplateProductDao templateProductDao;

	@Inject
	private ApiFeatureDao apiFeatureDao;

	@Inject
	private TemplateFaultFeatureDao templateFaultFeatureDao;

	@Inject
	private TemplateUpdateRecordDao templateUpdateRecordDao;

	@Inject
	private CbgUserIdService cbgUserIdService;

	/**
	 * Cloud endpoints relative to Constants.BASE_URL: the product tree for resetProductData, the
	 * check-item tree for getCheckTree, and the device list for getDriverList.
	 */
	private final String getSzdnProductUrl = Constants.BASE_URL + "/anno/api/ins/template/getProductTree";
	private final String getSzdnCheckUrl = Constants.BASE_URL + "/anno/api/ins/template/getCheckTree";
	private final String getSzdnDeviceList = Constants.BASE_URL + "/anno/api/ins/template/getDeviceList";

	/**
	 * Set by checkTemplate when the chosen file's id already exists for the current user, read by
	 * confirmImportExistTemplate, and cleared only by setCurrentImportTemplateNull.
	 */
	private File currentImportTemplate = null;

	static {
		// The custom and standard subdirectories are created only together with a missing root;
		// when the root already exists nothing is created here, and handleCustomTemplate and
		// updateTemplate create their own directories when needed.
		File file = new File(TemplateConstants.TEMPLATE_DIR.toString());
		if (!file.exists()) {
			file.mkdirs();
			file = new File(TemplateConstants.CUSTOMER_TEMPLATE_DIR.toString());
			file.mkdirs();
			file = new File(TemplateConstants.STANDARD_TEMPLATE_DIR.toString());
			file.mkdirs();
		}
		uploading = false;
	}

	private static final String RJTPL = ".rjtpl";

	/**
	 * Top-level product names that resetProductData skips together with their whole subtree; only
	 * the first level is compared.
	 */
	private static final Set<String> PRODUCT_EXCLUDE_SET = Sets.newHashSet(TemplateNLSMessage.template_cloud_desktop,
	    TemplateNLSMessage.template_business_software, TemplateNLSMessage.template_smart_classroom, "SMB");

	/**
	 * Group name that getTreeTemplateCheckItem moves to the front, and fault type that
	 * isFeaturesChecked does not count as a real selection.
	 */
	private static final String DEVICE_STATE_CHECK = TemplateNLSMessage.template_state_check_before;

	/**
	 * Serialises the find-or-insert in buildProductTreeData, which runs on background threads
	 * started by parseTemplateFile while other parses may be running.
	 */
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * 校验是否是原厂用户
	 *
	 */
	public Boolean getUserOa() {
		// A missing user type gives false; otherwise the two enum values are compared, not the
		// enum instances.
		if (UserUtils.getUserType() != null && UserType.ORIGINAL_ENGINEER.getValue().equals(UserUtils.getUserType().getValue())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for an empty id. An unknown id makes getById yield no row, so the chained
	 * getProtocol throws; the catch shows the error in the add dialog and null is returned.
	 */
	public Integer getProtocolType(String id) {
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		Integer protocol = null;
		try {
			protocol = this.templateDao.getById(id).getProtocol();
		} catch (Exception e) {
			CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_type_empty, "error");
			LOGGER.error("protocol，getProtocol is empty", e);
		}
		return protocol;
	}

	/**
	 * Empty text gives null; otherwise the enum maps the text to its stored protocol value.
	 */
	public Integer getProtocolValue(String text) {
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		return TemplateProtocolEnum.getValue(text);
	}

	/**
	 * Exports the chosen templates by copying each stored file into a folder the user picks. Every
	 * id must resolve to a row with a readable file; the first one that does not ends the export
	 * with an error, while files already copied stay in the folder.
	 */
	public Boolean updateFile(List<String> ids) {

		try {
			if (CollectionUtils.isEmpty(ids)) {
				CefDialogUtils.showInnerMessage(TemplateNLSMessage.template_select_export_template, "info");
				return false;
			}
			// andIn returns each matching row once, so a list that repeats an id also fails the
			// size check below.
			List<Template> templateList = templateDao.createLambdaQuery().andIn(Template::getId, ids).select();

			// For example, three ids with only two rows in the table gives 3 != 2 and the export
			// stops before any dialog opens.
			if (templateList.size() != ids.size()) {
				CefDialogUtils.showInnerMessage(TemplateNLSMessage.template_is_not_complete, "error");
				return false;
			}

			CefWindow mainWindow = JfxCefUtils.getMainWindow();
			File oldPaths = null;

			File saveFile = FileDialogUtils.openFolderDialog(TemplateNLSMessage.template_save, mainWindow);
			if (saveFile == null) {
				return false;
			}

			String openPath = "";

			for (Template template : templateList) {
				if (StringUtils.isEmpty(template.getFilePath())) {
					CefDialogUtils.showInnerMessage(TemplateNLSMessage.template_is_not_complete, "error");
					return false;
				}
				// Stored paths are relative to the template root, such as
				// custom/<id>_v<version>.rjtpl.
				oldPaths = new File(TemplateConstants.TEMPLATE_DIR.toString(), template.getFilePath());
				if (oldPaths.isFile()) {
					// A template named Core at version 3 is written as Core_v3.rjtpl;
					// REPLACE_EXISTING overwrites an earlier export with the same name.
					openPath = template.getName() + "_v" + template.getVersion() + RJTPL;
					FileUtil.copyFile(oldPaths, new File(saveFile, openPath), StandardCopyOption.REPLACE_EXISTING);
					LOGGER.info("file copy success!!! source path: {}, dist path: {}", template.getFilePath(), saveFile.getPath());
					CefDialogUtils.showInnerMessage(TemplateNLSMessage.template_export_success, "success");
				} else {
					CefDialogUtils.showInnerMessage(TemplateNLSMessage.template_is_not_complete, "error");
					LOGGER.info("template file is error! copy failed! source path: {}, dist path: {}", template.getFilePath(), saveFile.getPath());
					return false;
				}
			}
			// oldPaths is set once the loop has copied at least one file, and openPath then holds
			// the last copied name, which the explorer window selects.
			if (oldPaths != null) {
				RuntimeUtils.openDirAndSelect(new File(saveFile, openPath));
			}

		} catch (Exception e) {
			LOGGER.error(TemplateNLSMessage.template_export_failed, e);
		}

		return true;
	}

	/**
	 * Builds the check-item tree for the add dialog. Online, the cloud returns items grouped by
	 * name; each group and its items are inserted into the api-feature table and wrapped under one
	 * root with id "-1". Offline, or when the request throws, offlineData returns a flat list read
	 * from the stored template file, without that root. The DTO is changed in place: null entries
	 * are dropped, "all" platforms are blanked and the protocol type is set to 0.
	 */
	public List<ApiFeature> getCheckTree(CheckItemSzdnDTO checkItemSzdnDTO) {
		List<ApiFeature> templateCheckItems = new ArrayList<>();
		HttpUtils.Response<String> stringResponse = null;
		String modelType = PerformanceUtils.getModelType();
		// The offline path is chosen before the empty-product and protocol checks, so those checks
		// apply only to the online request.
		if ("2".equals(modelType) || !NetUtils.getNetStatus()) {
			return offlineData(checkItemSzdnDTO, templateCheckItems);
		}
		try {
			if (CollectionUtils.isEmpty(checkItemSzdnDTO.getProductInfoList())) {
				return templateCheckItems;
			}
			if (checkItemSzdnDTO.getProtocolType() == null) {
				return templateCheckItems;
			}
			// Removing the singleton null drops every null entry from the list, not only the
			// first.
			checkItemSzdnDTO.getProductInfoList().removeAll(Collections.singleton(null));
			checkItemSzdnDTO.getProductInfoList().forEach(checkItem -> {
				// Both the localized "all" label and the literal "all" in any case become an empty
				// platform in the request.
				if (null != checkItem
				    && (TemplateNLSMessage.template_all.equals(checkItem.getPlatform()) || "all".equalsIgnoreCase(checkItem.getPlatform()))) {
					checkItem.setPlatform("");
				}
			});
			// The incoming protocol type only has to be non-null; the request always carries 0.
			checkItemSzdnDTO.setProtocolType(0);
			String body = JsonUtils.toJson(checkItemSzdnDTO);
			stringResponse = PctoolCloudHttpUtils.postJson(getSzdnCheckUrl, body);
			// A 500 status or an empty body gives an empty list with no root; other statuses go on
			// to be parsed.
			if (stringResponse.getStatusCode() == 500 || StringUtils.isEmpty(stringResponse.getBody())) {
				return templateCheckItems;
			}
		} catch (Exception e) {
			LOGGER.error("getCheckTree error", e);
			return offlineData(checkItemSzdnDTO, templateCheckItems);
		}
		// The body is a map from group name to a list of item maps; an empty map gives an empty
		// result.
		Map<String, List<Object>> map = JsonUtils.toBean(stringResponse.getBody(), Map.class);
		if (CollectionUtils.isEmpty(map.entrySet())) {
			return templateCheckItems;
		}
		// Scratch buffer that setTemplateCheckItem fills and empties once per group.
		List<ApiFeature> templateCheckItemList = new ArrayList<>();

		try {

			// A parse failure is only logged, so groups already handled stay in the result and in
			// the table, and the root is still built over them.
			this.setTemplateCheckItem(templateCheckItems, map, templateCheckItemList);

		} catch (Exception e) {
			LOGGER.error("parse check item error!", e);
		}

		List<ApiFeature> list = Lists.newArrayList();
		ApiFeature apiFeature = new ApiFeature();
		apiFeature.setConclusion(TemplateNLSMessage.template_check_item);
		apiFeature.setFeaturesId("-1");
		apiFeature.setId("-1");
		apiFeature.setChildList(templateCheckItems);
		list.add(apiFeature);
		return list;
	}

	@SuppressWarnings({ "unchecked" })
	private void setTemplateCheckItem(List<ApiFeature> templateCheckItems, Map<String, List<Object>> map, List<ApiFeature> templateCheckItemList) {
		for (Map.Entry<String, List<Object>> stringListEntry : map.entrySet()) {
			ApiFeature templateCheckItem = new ApiFeature();
			String key = stringListEntry.getKey();
			List<Object> value = stringListEntry.getValue();
			templateCheckItem.setFeaturesName(key);
			templateCheckItem.setConclusion(key);
			templateCheckItem.setParentId("0");
			this.apiFeatureDao.insert(templateCheckItem);
			for (Object maps : value) {
				ApiFeature childCheckItem = new ApiFeature();
				Map<String, Object> checkItem = (Map<String, Object>) maps;
				childCheckItem.setFeaturesId((String) checkItem.get("featureId"));
				childCheckItem.setConclusion((String) checkItem.get("conclusion"));
				childCheckItem.setFunctionType((String) checkItem.get("functionType"));

				try {
					// A missing or non-Double value throws here and the item gets suitableDevice 0
					// instead.
					childCheckItem.setSuitableDevice(((Double) checkItem.get("suitableDevice")).intValue());
				} catch (Exception e) {
					childCheckItem.setSuitableDevice(0);
				}

				childCheckItem.setParentId(templateCheckItem.getId());
				childCheckItem.setFaultRemark((String) checkItem.get("faultRemark"));
				childCheckItem.setFaultType((String) checkItem.get("faultType"));
				String algorithmType = (String) checkItem.get("algorithmType");
				childCheckItem.setAlgorithmType(algorithmType);
				// Advice is kept for every item except statistic rules, whose advice is left
				// unset.
				boolean isStatisticRule = FeatureSourceEnum.RIIP_STATISTIC.getText().equals(algorithmType);
				String advice = (String) checkItem.get("advice");
				if (StringUtils.isNotEmpty(advice) && !isStatisticRule) {
					childCheckItem.setAdvice(advice);
				}
				templateCheckItemList.add(childCheckItem);
			}
			// addAll copies the references into the group's own list before the clear below; the
			// batch insert must also run before the clear, or it would write nothing.
			templateCheckItem.getChildList().addAll(templateCheckItemList);
			templateCheckItems.add(templateCheckItem);
			this.apiFeatureDao.insertBatch(templateCheckItemList);
			templateCheckItemList.clear();
		}
	}

	@SuppressWarnings("unchecked")
	private List<ApiFeature> offlineData(CheckItemSzdnDTO checkItemSzdnDTO, List<ApiFeature> templateCheckItems) {
		Optional<List<FeatureEntry>> entries;

		try {
			Template template = this.templateDao.getById(checkItemSzdnDTO.getTemplateId());
			if (null == template) {
				return Collections.emptyList();
			}
			entries = FeatureParser.getInstance().parse(new File(TemplateConstants.TEMPLATE_DIR.toString(), template.getFilePath()));
		} catch (Exception e) {
			LOGGER.error("templateservice offlineData error", e);
			return Collections.emptyList();
		}

		if (!entries.isPresent()) {
			return Collections.emptyList();
		}
		List<FeatureEntry> featureEntries = entries.get();
		featureEntries.forEach(feature -> {
			ApiFeature templateCheckItem = new ApiFeature();
			templateCheckItem.setFeaturesName(feature.getConclusion());
			templateCheckItem.setFeaturesId(feature.getId());
			templateCheckItem.setConclusion(feature.getConclusion());
			templateCheckItem.setFaultRemark(feature.getFaultRemark());
			templateCheckItem.setAdvice(feature.getAdvice());
			templateCheckItems.add(templateCheckItem);

		});
		return templateCheckItems;
	}

	/**
	 * Replaces the local product tree with the one served by the cloud. A null response or an
	 * empty list leaves the table untouched, shows a message in the add dialog and returns false.
	 */
	public Boolean getTemplateProductTree() {

		HttpUtils.Response<String> data = null;
		try {
			data = PctoolCloudHttpUtils.getJson(getSzdnProductUrl);
			if (data == null) {
				CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_online_product_data_empty,
				    "error");
				return false;
			}
			// Hutool parses the body into one DTO per top-level product node, each holding its
			// children.
			List<SzdnProductDto> productDtos = JSONUtil.toList(data.getBody(), SzdnProductDto.class);
			if (CollectionUtils.isEmpty(productDtos)) {
				CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_online_product_data_empty, "error");
				return false;
			}
			this.resetProductData(productDtos);
		} catch (Exception e) {
			LOGGER.error("getTemplateProductTree error", e);
			if (null != TemplateAddJsHandler.openAddTemplateDialog.get()) {
				CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_online_get_product_url, "error");
			}
		}
		return true;
	}

	/**
	 * 重置产品线数据
	 *
	 */
	private void resetProductData(List<SzdnProductDto> productDtos) {
		// 先删除上次解析的所有数据，重新插入新的数据
		this.productDao.getSQLManager().executeUpdate("truncate table PRODUCT", Product.class);
		List<Product> products = new ArrayList<>();
		for (SzdnProductDto productDto : productDtos) {
			String currentNode = productDto.getCurrentNode();
			if (PRODUCT_EXCLUDE_SET.contains(currentNode)) {
				continue;
			}

			// rootProduct 代表根节点数据，从第一级节点开始
			Product rootProduct = new Product();
			// A random UUID without its four dashes gives a 32-character hex id.
			rootProduct.setId(UUID.randomUUID().toString().replace("-", ""));
			rootProduct.setContent(currentNode);
			rootProduct.setParentId("0");
			products.add(rootProduct);

			// 递归填充本级节点及下级节点的产品线数据
			this.fillProductDataRecursively(rootProduct, productDto.getChildrenNode(), products, currentNode + "-");
		}

		this.productDao.insertBatch(products);
	}

	/**
	 * 递归填充该级节点及Product下级节点产品线数据
	 *
	 * @param preLevelProduct 上一级节点的产品线数据
	 * @param productDtos     需要填充的产品线数据
	 * @param products        产品线总表
	 */
	public void fillProductDataRecursively(Product preLevelProduct, List<SzdnProductDto> productDtos, List<Product> products, String allLevelContent) {
		if (CollUtil.isEmpty(productDtos)) {
			return;
		}
		for (SzdnProductDto productDto : productDtos) {
			Product currentLevelProduct = new Product();
			currentLevelProduct.setId(UUID.randomUUID().toString().replace("-", ""));
			currentLevelProduct.setContent(productDto.getCurrentNode());
			currentLevelProduct.setContentId(UUID.randomUUID().toString().replace("-", ""));
			currentLevelProduct.setParentId(preLevelProduct.getId());

			products.add(currentLevelProduct);

			// 到填充到第四级节点时，
			if ("4".equals(productDto.getLevel())) {
				// 将contentId赋值为MD5(一级节点content + 二级节点content + 三级节点content + 四级节点content)
				String md5Hex = DigestUtils.md5Hex(allLevelContent + currentLevelProduct.getContent());
				// For the path Network, Switch, S5000, Linux the hash input is
				// "Network-Switch-S5000-Linux", the same dash-joined form parseTemplateFile hashes
				// when a product link arrives without a contentId.
				currentLevelProduct.setContentId(md5Hex);
			} else {
				this.fillProductDataRecursively(currentLevelProduct, productDto.getChildrenNode(), products,
				    allLevelContent + currentLevelProduct.getContent() + "-");
			}
		}
	}

	/**
	 * Returns the stored relative path, or null when the id is empty, the template is unknown or
	 * its path is empty.
	 */
	public String getTemplatePath(String id) {
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		Template template = this.templateDao.getById(id);
		if (null == template) {
			return null;
		}
		String filePath = template.getFilePath();
		if (StringUtils.isEmpty(filePath)) {
			return null;
		}
		return filePath;
	}

	@SuppressWarnings("unchecked")
    public List<Driver> getDriverById(String id) {
		if (StringUtils.isEmpty(id)) {
			return Collections.emptyList();
		}
		List<Driver> drivers = new ArrayList<>();
		Driver driver = new Driver();
		try {
			DriverEntry driverEntry = DriverParser.getInstance().getDriverByTemplateId(id).orElseThrow(BusinessException::new);
			BeanUtilsExt.copyProperties(driver, driverEntry);
			drivers.add(driver);
			return filterDriverList(drivers);
		} catch (IOException e) {
			LOGGER.error("getDriverById error!", e);
			return Collections.emptyList();
		}
	}

	/**
	 * Fetches the device list from the cloud; a null body or any exception gives an empty list.
	 */
	public List<Driver> getDriverList() {
		try {
			HttpUtils.Response<String> json = PctoolCloudHttpUtils.getJson(getSzdnDeviceList);
			if (json.getBody() == null) {
				return Collections.emptyList();
			}
			return JsonUtils.toList(json.getBody(), Driver.class);
		} catch (Exception e) {
			LOGGER.error("getDriverList error!", e);
			return Collections.emptyList();
		}

	}

	@SuppressWarnings("unchecked")
    private List<Driver> filterDriverList(List<Driver> drivers) {
		List<Integer> list = Arrays.asList(DriverTypeEnum.SCRIPT_FILE.getValue(), DriverTypeEnum.JDBC.getValue());
		return drivers.stream().filter(it -> !list.contains(it.getType())).collect(Collectors.toList());
	}

	/**
	 * 查询所有模板产品信息
	 *
	 * @return
	 */
	public List<TemplateProductDTO> listTemplateProductDTOs(String productModel) {
		List<TemplateProductDTO> templateProductList = new ArrayList<>();
		List<Template> templateList = this.templateDao.createLambdaQuery().andIn(Template::getType,
		    Lists.newArrayList(TemplateTypeEnum.STANDARD.getValue(), TemplateTypeEnum.SCENE.getValue())).select();
		templateList.addAll(this.templateDao.createLambdaQuery().andEq(Template::getType, TemplateTypeEnum.CUSTOM.getValue())
		    .andEq(Template::getUserId, UserUtils.getUserId()).select());
		for (Template template : templateList) {
			List<TemplateProduct> saveTemplateProductList;
			if (StringUtils.isNotEmpty(productModel)) {
				saveTemplateProductList = this.templateProductDao.createLambdaQuery().andEq(TemplateProduct::getTemplateId, template.getId())
				    .andLike(TemplateProduct::getProductModel, "%" + productModel + "%").select();
			} else {
				saveTemplateProductList = this.templateProductDao.createLambdaQuery().andEq(TemplateProduct::getTemplateId, template.getId()).select();
			}
			if (CollectionUtils.isEmpty(saveTemplateProductList)) {
				continue;
			}
			for (TemplateProduct saveTemplateProduct : saveTemplateProductList) {
				TemplateProductDTO templateProductDTO = new TemplateProductDTO();
				templateProductDTO.setName(template.getName());
				templateProductDTO.setId(template.getId());
				templateProductDTO.setType(template.getType());
				templateProductDTO.setVersion(template.getVersion());
				templateProductDTO.setProductModel(saveTemplateProduct.getProductModel());
				templateProductDTO.setProductPlatform(saveTemplateProduct.getProductPlatform());
				templateProductDTO.setProtocol(TemplateProtocolEnum.getText(template.getProtocol()).toLowerCase());
				templateProductList.add(templateProductDTO);
			}
		}
		return templateProductList;
	}

	/**
	 * Same listing, but RESTFUL and JDBC protocols are excluded for standard and scene templates
	 * while only RESTFUL is excluded for custom ones. The name filter is a case-sensitive
	 * substring test done in memory, and entries carry the suitable-device flag instead of the
	 * protocol text.
	 */
	public List<TemplateProductDTO> listTemplateWithoutNotSupportedDTOs(String productModel, String templateName) {
		List<TemplateProductDTO> templateProductList = new ArrayList<>();
		List<Template> templateList = this.templateDao.createLambdaQuery().andIn(Template::getType,
		    Lists.newArrayList(TemplateTypeEnum.STANDARD.getValue(), TemplateTypeEnum.SCENE.getValue()))
		    .andNotIn(Template::getProtocol, Arrays.asList(TemplateProtocolEnum.RESTFUL.getValue(), TemplateProtocolEnum.JDBC.getValue())).select();
		templateList.addAll(this.templateDao.createLambdaQuery().andEq(Template::getType, TemplateTypeEnum.CUSTOM.getValue())
		    .andNotEq(Template::getProtocol, TemplateProtocolEnum.RESTFUL.getValue()).andEq(Template::getUserId, UserUtils.getUserId()).select());
		for (Template template : templateList) {
			List<TemplateProduct> saveTemplateProductList = new ArrayList<>();
			LambdaQuery<TemplateProduct> lambdaQuery = this.templateProductDao.createLambdaQuery().andEq(TemplateProduct::getTemplateId, template.getId());
			if (StringUtils.isNotEmpty(productModel)) {
				lambdaQuery = lambdaQuery.andLike(TemplateProduct::getProductModel, "%" + productModel + "%");
			}
			saveTemplateProductList = lambdaQuery.select();
			// A template is skipped when the name filter misses or no product link remains after
			// the model filter.
			if ((StringUtils.isNotEmpty(templateName) && !template.getName().contains(templateName)) || CollectionUtils.isEmpty(saveTemplateProductList)) {
				continue;
			}
			for (TemplateProduct saveTemplateProduct : saveTemplateProductList) {
				TemplateProductDTO templateProductDTO = new TemplateProductDTO();
				templateProductDTO.setName(template.getName());
				templateProductDTO.setId(template.getId());
				templateProductDTO.setType(template.getType());
				templateProductDTO.setVersion(template.getVersion());
				templateProductDTO.setProductModel(saveTemplateProduct.getProductModel());
				templateProductDTO.setProductPlatform(saveTemplateProduct.getProductPlatform());
				templateProductDTO.setIncludeSuitableDevice(template.getIncludeSuitableDevice());
				templateProductList.add(templateProductDTO);
			}
		}
		return templateProductList;
	}

	/**
	 * Edits a custom template. Input is validated first; then, in one transaction, the DTO is
	 * copied onto the row, the product and fault-feature links are replaced and a new file one
	 * version up is built. A failure while building the file throws, and the catch below rolls
	 * back.
	 */
	public Boolean updateTemplate(TemplateAddDTO templateAddDTO) {
		boolean valid = isValidTemplate(templateAddDTO);
		if (!valid) {
			return false;
		}

		Template byIdTemplate = getByIdTemplate(templateAddDTO);

		if (byIdTemplate == null) {
			CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_no_exists, "error");
			return false;
		}

		// checkData returns the message of the last failed check, or an empty string when all
		// pass.
		String msg = checkData(templateAddDTO, byIdTemplate);
		if (CharSequenceUtil.isNotBlank(msg)) {
			CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), msg, "error");
			return false;
		}
		try {
			BeanUtilsExt.copyProperties(byIdTemplate, templateAddDTO);
			byIdTemplate.setDriverId(templateAddDTO.getDriver().getId());
			// 编辑只有一个，就是编辑自定义
			byIdTemplate.setType(TemplateTypeEnum.CUSTOM.getValue());
			// For id T01 at version 2 the new path is custom/T01_v3.rjtpl; the same version + 1 is
			// passed to createTemplateFile below.
			byIdTemplate.setFilePath("custom/" + byIdTemplate.getId() + "_v" + (byIdTemplate.getVersion() + 1) + RJTPL);
			// isValidTemplate has already rejected a null protocol; here the protocol's text must
			// also be non-empty. This runs before the transaction starts, so nothing needs
			// undoing.
			if (StringUtils.isEmpty(templateAddDTO.getProtocol().getText())) {
				CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_type_not_empty, "error");
				return false;
			}
			DSTransactionManager.start();

			byIdTemplate.setProtocol(templateAddDTO.getProtocol().getValue());
			LambdaQuery<TemplateProduct> saveTemplateProductLambdaQuery = this.templateProductDao.createLambdaQuery().andEq(TemplateProduct::getTemplateId,
			    byIdTemplate.getId());
			// Both link tables are cleared for this template before the new links are written in
			// the same transaction.
			if (saveTemplateProductLambdaQuery.count() > 0) {
				this.templateProductDao.createLambdaQuery().andEq(TemplateProduct::getTemplateId, byIdTemplate.getId()).delete();
			}
			LambdaQuery<TemplateFaultFeature> saveTemplateCheckItemLambdaQuery = this.templateFaultFeatureDao.createLambdaQuery()
			    .andEq(TemplateFaultFeature::getTemplateId, byIdTemplate.getId());
			if (saveTemplateCheckItemLambdaQuery.count() > 0) {
				this.templateFaultFeatureDao.createLambdaQuery().andEq(TemplateFaultFeature::getTemplateId, byIdTemplate.getId()).delete();
			}
			// With no product info, only the deletions above are committed, and the success
			// message is still shown below.
			if (CollectionUtils.isNotEmpty(templateAddDTO.getProductInfo())) {
				this.addProductLine(templateAddDTO, byIdTemplate);
				this.addSaveCheckItem(templateAddDTO, byIdTemplate);
				int version = byIdTemplate.getVersion();
				version++;
				this.createTemplateFile(templateAddDTO, version);
				if (!Objects.equals(templateAddDTO.getIncludeSuitableDevice(), byIdTemplate.getIncludeSuitableDevice())) {
					byIdTemplate.setIncludeSuitableDevice(templateAddDTO.getIncludeSuitableDevice());
				}
				// True only when the update touched at least one row.
				boolean templateUpdate = this.templateDao.updateTemplateById(byIdTemplate) > 0;
				DSTransactionManager.commit();

				// When no row was updated, isTemplateUpdateMatch calls rollback and shows the
				// failure message, and false is returned.
				if (isTemplateUpdateMatch(templateUpdate)) {
					updateFailure();
				}
				CefDialogUtils.showInnerMessage(TemplateNLSMessage.template_edit_success, "success");
				return templateUpdate;
			}
			DSTransactionManager.commit();
		} catch (Exception e) {
			LOGGER.error("updateTemplate error", e);
			try {
				DSTransactionManager.rollback();
				CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_edit_failed, "error");
				return false;
			} catch (SQLException e1) {
				// ignore
			}

		}
		CefDialogUtils.showInnerMessage(TemplateNLSMessage.template_edit_success, "success");
		return true;

	}

	/**
	 * Every check runs and a later failure overwrites an earlier one, so only the last message is
	 * reported. For a non-custom template with 150 selected features and the default limit of 100,
	 * the limit message is the one shown.
	 */
	private String checkData(TemplateAddDTO templateAddDTO, Template byIdTemplate) {
		String msg = "";
		if (StringUtils.isEmpty(templateAddDTO.getId())) {
			msg = TemplateNLSMessage.template_id_not_empty;
		}

		if (!byIdTemplate.getType().equals(TemplateTypeEnum.CUSTOM.getValue())) {
			msg = TemplateNLSMessage.template_cannot_edit_custom;
		}

		if (CollectionUtils.isEmpty(templateAddDTO.getCheckItemNodeList())
		    || !this.isFeaturesChecked(templateAddDTO.getCheckItemNodeList())) {
			msg = TemplateNLSMessage.template_no_select_feature;
		}
		// The limit comes from the pctool.template.feature.max.count system property, default 100;
		// a non-numeric value makes parseInt throw.
		String maxCount = System.getProperty("pctool.template.feature.max.count", "100");
		if (templateAddDTO.getCheckItemNodeList().size() > Integer.parseInt(maxCount)) {
			msg = String.format(TemplateNLSMessage.template_max_feature_limit, maxCount, templateAddDTO.getCheckItemNodeList().size());
		}
		return msg;
	}

	/**
	 * Rolls back and shows the edit-failed message; a rollback error is swallowed and the result
	 * is always false.
	 */
	private boolean updateFailure() {
		try {
			DSTransactionManager.rollback();
			CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_edit_failed, "error");
		} catch (SQLException ignored) {
		}
		return false;
	}

	private void addProductLine(TemplateAddDTO templateAddDTO, Template byIdTemplate) {
		for (ProductInfo model : templateAddDTO.getProductInfo()) {
			this.addSaveProduct(byIdTemplate, model);
		}
	}

	/**
	 * Returns true only when the update failed and the rollback then went through.
	 */
	private boolean isTemplateUpdateMatch(boolean templateUpdate) {
		if (Boolean.FALSE.equals(templateUpdate)) {
			try {
				DSTransactionManager.rollback();
				CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_edit_failed, "error");
				return true;
			} catch (SQLException e) {
				return false;
			}
		}
		return false;
	}

	private Template getByIdTemplate(TemplateAddDTO templateAddDTO) {
		// When the id is unknown this shows its own message before returning null.
		Template templateDaoById = this.templateDao.getById(templateAddDTO.getId());
		if (null != templateDaoById) {
			return templateDaoById;
		} else {
			CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_no_template, "error");
		}
		return null;
	}

	/**
	 * A blank id gives an empty Template rather than null; any other id returns what getById
	 * finds.
	 */
	public Template byIdTemplateList(String templatedId) {
		if (StringUtils.isNotBlank(templatedId)) {
			return this.templateDao.getById(templatedId);
		} else {
			return new Template();
		}
	}

	/**
	 * Collects the ids of the normal and statistic features in the template's stored file. An
	 * empty id, an unknown template or any parse error gives an empty set; a null statistic list
	 * just adds nothing.
	 */
	public Set<String> getSaveTemplateCheckItem(String templateId) {
		if (StringUtils.isEmpty(templateId)) {
			return Collections.emptySet();
		}
		Template template = this.templateDao.getById(templateId);
		if (null == template) {
			return Collections.emptySet();
		}
		try {
			Optional<TemplateDto> templateDtoOptional = TemplateBsonParser.getInstance()
			    .parse(new File(TemplateConstants.TEMPLATE_DIR.toString(), template.getFilePath()));
			List<FeatureEntry> featureEntries = templateDtoOptional.orElseThrow(() -> new BusinessException(TemplateNLSMessage.template_parse_feature_failed))
			    .getFeatureEntries();
			List<StatisticFeatureEntry> statisticFeatureEntries = templateDtoOptional
			    .orElseThrow(() -> new BusinessException(TemplateNLSMessage.template_parse_statistic_feature_failed)).getStatisticFeatureEntries();

			Set<String> featureIdSet = featureEntries.stream().map(FeatureEntry::getId).collect(Collectors.toSet());
			if (Objects.nonNull(statisticFeatureEntries)) {
				Set<String> statisticFeatureIdSet = statisticFeatureEntries.stream().map(StatisticFeatureEntry::getId).collect(Collectors.toSet());
				featureIdSet.addAll(statisticFeatureIdSet);
			}
			return featureIdSet;
		} catch (Exception e) {
			LOGGER.error("getSaveTemplateCheckItem error!", e);
			return Collections.emptySet();
		}

	}

	/**
	 * Fetches the check tree and moves the state-check group to the front of the root's children.
	 * List.sort is stable, so every other group keeps the cloud order. On the offline path element
	 * 0 is the first feature itself rather than the wrapping root.
	 */
	public List<ApiFeature> getTreeTemplateCheckItem(CheckItemSzdnDTO checkItemSzdnDTO) {

		List<ApiFeature> templateCheckItemList = new ArrayList<>();
		List<ApiFeature> checkTree = this.getCheckTree(checkItemSzdnDTO);
		if (checkTree.isEmpty()) {
			return templateCheckItemList;
		}
		checkTree.get(0).getChildList().sort((item1, item2) -> {
			if (item1.getFeaturesName().equals(DEVICE_STATE_CHECK)) {
				return -1;
			}
			if (item2.getFeaturesName().equals(DEVICE_STATE_CHECK)) {
				return 1;
			}
			return 0;
		});
		templateCheckItemList.addAll(checkTree);

		return templateCheckItemList;
	}

	/**
	 * Attaches, depth first, every item whose parent id equals the node's id, scanning the whole
	 * list at each level. The parent links must form a tree; a cycle would recurse until the stack
	 * overflows.
	 */
	public void getCheckItemTree(ApiFeature templateCheckItem, List<ApiFeature> templateCheckItems) {
		for (ApiFeature item : templateCheckItems) {
			if (templateCheckItem.getId().equals(item.getParentId())) {
				templateCheckItem.getChildList().add(item);
				this.getCheckItemTree(item, templateCheckItems);
			}
		}

	}

	/**
	 * Returns the contentId of each product linked to the template; a blank id gives an empty
	 * list.
	 */
	public List<String> getSaveTemplateProduct(String templateId) {
		List<String> saveTemplateProducts = new ArrayList<>();
		if (StringUtils.isNotBlank(templateId)) {
			List<TemplateProduct> saveTemplateProductList = this.templateProductDao.createLambdaQuery().andEq(TemplateProduct::getTemplateId, templateId)
			    .select();
			saveTemplateProductList.forEach(saveTemplateProduct -> saveTemplateProducts.add(saveTemplateProduct.getContentId()));

		}
		return saveTemplateProducts;
	}

	/**
	 * 添加新模板
	 *
	 * @param templateAddDTO templateAddDTO
	 * @return boolean
	 */
	public Boolean addTemplate(TemplateAddDTO templateAddDTO) {
		Template template = new Template();
		try {
			if (templateAddDTO.getDriver() == null) {
				CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_msg_driver_empty, "error");
				return false;
			}
			// 非空校验
			Boolean valid = isValidTemplate(templateAddDTO);
			// isValidTemplate has already shown its messages, but its result is acted on only
			// after this duplicate-id check.
			if (null != this.templateDao.getById(templateAddDTO.getId())) {
				CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_msg_template_code_repeat, "error");
				return false;
			}
			if (Boolean.FALSE.equals(valid)) {
				return false;
			}
			// At least one selected item must be neither a statistic rule nor a state-check item.
			if (CollectionUtils.isEmpty(templateAddDTO.getCheckItemNodeList())
			    || !this.isFeaturesChecked(templateAddDTO.getCheckItemNodeList())) {
				CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_no_select_feature, "error");
				return false;
			}
			String maxCount = System.getProperty("pctool.template.feature.max.count", "100");
			if (templateAddDTO.getCheckItemNodeList().size() > Integer.parseInt(maxCount)) {
				String msg = String.format(TemplateNLSMessage.template_max_feature_limit, maxCount, templateAddDTO.getCheckItemNodeList().size());
				CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), msg, "error");
				return false;
			}
			DSTransactionManager.start();
			BeanUtilsExt.copyProperties(template, templateAddDTO);
			template.setDriverId(templateAddDTO.getDriver().getId());
			template.setProtocol(templateAddDTO.getProtocol().getValue());
			template.setCreateTime(new Date());
			// 新增只有一个选项：自定义
			template.setType(TemplateTypeEnum.CUSTOM.getValue());
			template.setUserId(UserUtils.getUserId());
			template.setUserType(UserUtils.getUserType().toString());
			template.setUserName(UserUtils.getUserName());
			template.setId(template.getId());
			template.setVersion(1);
			// For id T01 the path is custom/T01_v1.rjtpl, matching the version 1 passed to
			// createTemplateFile below.
			template.setFilePath(new StringBuilder().append("custom/").append(template.getId()).append("_v1").append(RJTPL).toString());
			this.templateDao.insert(template);

			List<ProductInfo> modelList = templateAddDTO.getProductInfo();
			// Check items are stored only when at least one product is given.
			if (CollectionUtils.isNotEmpty(modelList)) {
				for (ProductInfo model : modelList) {
					this.addSaveProduct(template, model);
				}
				this.addSaveCheckItem(templateAddDTO, template);
			}
			this.createTemplateFile(templateAddDTO, 1);
			// The flag is unboxed, so a null value throws; the catch treats that as a failure and
			// rolls back.
			if (templateAddDTO.getIncludeSuitableDevice()) {
				template.setIncludeSuitableDevice(templateAddDTO.getIncludeSuitableDevice());
				this.templateDao.updateTemplateById(template);
			}
			DSTransactionManager.commit();

		} catch (Exception e) {
			try {
				LOGGER.error("addTemplate error!", e);
				DSTransactionManager.rollback();
				CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_add_template_failed, "error");
				return false;
			} catch (SQLException ignored) {
			}
		}
		CefDialogUtils.showInnerMessage(TemplateNLSMessage.template_add_template_success, "success");
		return true;

	}

	/**
	 * True when any item is a normal rule, i.e. neither a statistic rule nor a state-check item; a
	 * list holding only statistic rules gives false. A null algorithm type or fault type throws.
	 */
	private boolean isFeaturesChecked(List<ApiFeature> checkItemNodeList) {
		return checkItemNodeList.parallelStream().anyMatch(
		    apiFeature -> !apiFeature.getAlgorithmType().equals(FeatureSourceEnum.RIIP_STATISTIC.getText()) && !apiFeature.getFaultType().equals(DEVICE_STATE_CHECK));
	}

	/**
	 * Checks run in a fixed order and only the first failure is shown: name present and at most
	 * 100 characters, protocol present, description at most 128 characters, code present and at
	 * most 32 characters. A 33-character code is rejected; a null description throws.
	 */
	private boolean isValidTemplate(TemplateAddDTO templateAddDTO) {
		String id = templateAddDTO.getId();
		if (StringUtils.isEmpty(templateAddDTO.getName())) {
			CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_template_name_not_empty, "error");
			return false;
		}
		if (templateAddDTO.getName().length() > 100) {
			CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_template_name_length_limit, "error");
			return false;
		}
		if (templateAddDTO.getProtocol() == null) {
			CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_type_not_empty, "error");
			return false;
		}
		if (templateAddDTO.getDescribe().length() > 128) {
			CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_template_remark_length_limit, "error");
			return false;
		}
		if (StringUtils.isEmpty(id)) {
			CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_template_code_not_empty, "error");
			return false;
		}
		if (id.length() > 32) {
			CefDialogUtils.showInnerMessage(TemplateAddJsHandler.openAddTemplateDialog.get(), TemplateNLSMessage.template_template_code_length_limit, "error");
			return false;
		}
		return true;
	}

	/**
	 * Links one product to the template; an entry without an id is skipped. The product's id
	 * becomes the link's contentId.
	 */
	private void addSaveProduct(Template template, ProductInfo model) {
		if (StringUtils.isEmpty(model.getId())) {
			return;
		}

		TemplateProduct saveTemplateProduct = new TemplateProduct();
		copyNonBlankProductFields(saveTemplateProduct, model);
		saveTemplateProduct.setTemplateId(template.getId());
		saveTemplateProduct.setContentId(model.getId());
		this.templateProductDao.insert(saveTemplateProduct);
	}

	/**
	 * Writes one fault-feature row per selected item in a single batch; duplicates in the list are
	 * not merged.
	 */
	private void addSaveCheckItem(TemplateAddDTO templateAddDTO, Template template) {
		if (CollectionUtils.isEmpty(templateAddDTO.getCheckItemNodeList())) {
			return;
		}
		List<TemplateFaultFeature> lists = new ArrayList<>();
		for (ApiFeature templateCheckItem : templateAddDTO.getCheckItemNodeList()) {
			TemplateFaultFeature saveTemplateCheckItem = new TemplateFaultFeature();
			saveTemplateCheckItem.setTemplateId(template.getId());
			saveTemplateCheckItem.setFeatureId(templateCheckItem.getFeaturesId());
			saveTemplateCheckItem.setFeaturesName(templateCheckItem.getFeaturesName());
			lists.add(saveTemplateCheckItem);
		}
		this.templateFaultFeatureDao.insertBatch(lists);
	}

	/**
	 * Blank fields are left unset on the link; the model's productSerial is stored as
	 * productSeries.
	 */
	private static void copyNonBlankProductFields(TemplateProduct templateProduct, ProductInfo model) {
		if (StringUtils.isNotBlank(model.getProductModel())) {
			templateProduct.setProductModel(model.getProductModel());
		}
		if (StringUtils.isNotBlank(model.getProductLine())) {
			templateProduct.setProductLine(model.getProductLine());
		}
		if (StringUtils.isNotBlank(model.getProductPlatform())) {
			templateProduct.setProductPlatform(model.getProductPlatform());
		}

		if (StringUtils.isNotBlank(model.getProductSerial())) {
			templateProduct.setProductSeries(model.getProductSerial());
		}
	}

	/**
	 * Rebuilds the product forest from the flat table by grouping rows on parent id and recursing
	 * from the "0" group. The table must hold at least one root row; with none, get("0") yields
	 * null.
	 */
	public List<Product> getTemplateProduct() {
		List<Product> templateProducts = this.productDao.all();
		List<Product> productsAssembly = new ArrayList<>();
		Map<String, List<Product>> parentIdGroup = templateProducts.stream().collect(Collectors.groupingBy(Product::getParentId));
		// 先获取根数据，然后递归
		List<Product> rootProducts = parentIdGroup.get("0");
		for (Product rootProduct : rootProducts) {
			productsAssembly.add(rootProduct);
			this.assembleProductLevelTree(rootProduct, parentIdGroup.get(rootProduct.getId()), parentIdGroup);
		}
		return productsAssembly;
	}

	/**
	 * 递归递装该级节点及下级节点树结构
	 *
	 * @param preLevelProduct   上一级节点数据
	 * @param nextLevelProducts 下级节点
	 * @param parentIdGroup     需要递归的产品线数据
	 */
	public void assembleProductLevelTree(Product preLevelProduct, List<Product> nextLevelProducts, Map<String, List<Product>> parentIdGroup) {
		if (CollUtil.isEmpty(nextLevelProducts)) {
			return;
		}
		for (Product currentLevelProduct : nextLevelProducts) {
			preLevelProduct.getChildList().add(currentLevelProduct);
			this.assembleProductLevelTree(currentLevelProduct, parentIdGroup.get(currentLevelProduct.getId()), parentIdGroup);
		}
	}

	/**
	 * 删除模板
	 *
	 * @param ids i
	 * @return Boolean
	 */
	public Boolean deletedTemplates(List<String> ids) {
		if (CollectionUtils.isEmpty(ids)) {
			return false;
		}

		for (String id : ids) {
			try {
				TemplateFileManager.getInstance().deleteTemplateById(id);
				this.templateDao.createLambdaQuery().andIn(Template::getId, ids).delete();
				this.templateProductDao.createLambdaQuery().andIn(TemplateProduct::getTemplateId, ids).delete();
				this.templateFaultFeatureDao.createLambdaQuery().andIn(TemplateFaultFeature::getTemplateId, ids).delete();
				TemplateBsonDataLoader.getInstance().removeCacheIndexFileOne(id, true);
			} catch (Exception e) {
				LOGGER.error(TemplateNLSMessage.template_delete_failed, e);
				CefDialogUtils.showInnerMessage(TemplateNLSMessage.template_delete_failed, "error");
				return false;
			}
		}
		// 删除成功
		return true;
	}

	/**
	 * TemplateTypeEnum.STANDARD、TemplateTypeEnum.SCENE：所有数据；
	 * TemplateTypeEnum.CUSTOM：只展示登录用户自己的数据
	 *
	 * @param pageNumber       pageNumber
	 * @param pageSize         pageSize
	 * @param templateNameLike templateNameLike
	 * @return TemplateDTO page
	 */
	public PageBean<TemplateDTO> listPackages(long pageNumber, long pageSize, String templateNameLike) {
		// The offset is 0 on page 1 and (page - 1) * size after that; page 3 of size 20 starts at
		// row 40.
		List<TemplateDTO> templateList = this.templateDao.getSQLManager().execute(
		    "SELECT * FROM ((SELECT * FROM TEMPLATE t WHERE (TYPE =#standardType#  OR TYPE =#sceneType#) @if(!isEmpty(name)){\n AND name like #'%'+name+'%'#\n@}\nORDER BY id ASC) UNION ALL (SELECT * FROM TEMPLATE t WHERE TYPE =#customType# AND user_id=#userId# @if(!isEmpty(name)){\n AND name like #'%'+name+'%'#\n@}\n ORDER BY UPDATE_TIME DESC)) LIMIT #pageNumber#, #pageSize#",
		    TemplateDTO.class, Maps.newHashMap("pageNumber", pageNumber == 1 ? 0 : (pageNumber - 1) * pageSize, "pageSize", pageSize, "standardType",
		        TemplateTypeEnum.STANDARD.getValue(), "sceneType", TemplateTypeEnum.SCENE.getValue(), "customType", TemplateTypeEnum.CUSTOM.getValue(), "name",
		        templateNameLike, "userId", UserUtils.getUserId()));
		long standardCount = this.templateDao.createLambdaQuery().andIn(Template::getType,
		    Lists.newArrayList(TemplateTypeEnum.STANDARD.getValue(), TemplateTypeEnum.SCENE.getValue())).count();
		long count = this.templateDao.createLambdaQuery().andEq(Template::getType, TemplateTypeEnum.CUSTOM.getValue())
		    .andEq(Template::getUserId, UserUtils.getUserId()).count();
		count = standardCount + count;
		PageBean<TemplateDTO> pageBean = new PageBean<>();
		List<TemplateDTO> templateDTOList = new ArrayList<>();
		pageBean.setPageNumber(pageNumber);
		pageBean.setPageSize(pageSize);
		// When a name filter is set, the total counts all matching standard, scene and own custom
		// templates. The unfiltered total adds the standard and scene count to the
		// current user's custom count.
		if (StringUtils.isNotBlank(templateNameLike)) {
			long matchCount = this.templateDao.createLambdaQuery().andIn(Template::getType,
			    Lists.newArrayList(TemplateTypeEnum.STANDARD.getValue(), TemplateTypeEnum.SCENE.getValue()))
			    .andLike(Template::getName, "%" + templateNameLike + "%").count()
			    + this.templateDao.createLambdaQuery().andEq(Template::getType, TemplateTypeEnum.CUSTOM.getValue())
			    .andEq(Template::getUserId, UserUtils.getUserId()).andLike(Template::getName, "%" + templateNameLike + "%").count();
			pageBean.setTotal(matchCount);
		} else {
			pageBean.setTotal(count);
		}
		if (CollectionUtils.isEmpty(templateList)) {
			return pageBean;
		}
		List<String> templateIdList = templateList.stream().map(TemplateDTO::getId).collect(Collectors.toList());
		List<TemplateUpdateRecord> templateUpdateRecords = this.templateUpdateRecordDao.createLambdaQuery().andIn(TemplateUpdateRecord::getTemplateId,
		    templateIdList).select();
		List<TemplateUpdateRecord> recordList = new ArrayList<>();
		// For each id, only records with both a version and a history count, and the highest
		// version wins; versions 1, 3 and 2 give the history of version 3.
		for (String id : templateIdList) {
			Optional<TemplateUpdateRecord> maxVersionRecord = templateUpdateRecords.stream().filter(item -> item.getTemplateId().equals(id))
			    .filter(item -> item.getVersion() != null).filter(item -> item.getHistory() != null)
			    .collect(Collectors.groupingBy(TemplateUpdateRecord::getTemplateId)).values().stream()
			    .map(versions -> versions.stream().max(Comparator.comparing(TemplateUpdateRecord::getVersion)).get()).findFirst();
			maxVersionRecord.ifPresent(recordList::add);
		}
		// Each id has at most one record left, so toMap meets no duplicate keys.
		Map<String, String> historyMap = recordList.stream().filter(item -> item.getHistory() != null)
		    .collect(Collectors.toMap(TemplateUpdateRecord::getTemplateId, TemplateUpdateRecord::getHistory));
		templateList.forEach(dd -> {
			TemplateDTO templateDTO = new TemplateDTO();
			BeanUtilsExt.copyProperties(templateDTO, dd);
			// A blank or missing history becomes an empty string.
			templateDTO.setHistory(StringUtils.isBlank(historyMap.get(templateDTO.getId())) ? "" : historyMap.get(templateDTO.getId()));
			templateDTOList.add(templateDTO);
		});

		pageBean.setData(templateDTOList);
		return pageBean;
	}

	/**
	 * 树的结构
	 *
	 * @return List
	 */
	public List<Map<String, Object>> getAllCustomTemplateList() {
		List<TemplateDTO> templateList = this.templateDao.createLambdaQuery().andEq(Template::getType, TemplateTypeEnum.CUSTOM.getValue())
		    .andEq(Template::getUserId, UserUtils.getUserId()).andEq(Template::getUserType, UserUtils.getUserType())
		    .select(TemplateDTO.class, "id", "name as " + LABEL);
		Map<String, Object> result = Maps.newHashMap();
		result.put("id", "0");
		result.put(LABEL, TemplateNLSMessage.template_custom_template);
		result.put("children", templateList);
		return Lists.newArrayList(result);
	}

	/**
	 * tree structure
	 *
	 * @return List
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getCloudTemplateList() {
		Map<String, Object> result = com.google.common.collect.Maps.newHashMap();
		result.put("id", "0");
		result.put(LABEL, TemplateNLSMessage.template_custom_template);

		try {
			HttpUtils.Response<String> response = PctoolCloudHttpUtils.getJson(Constants.BASE_URL + "/anno/api/ins/template/getCloudTemplateList",
			    Maps.newHashMap("userId", UserUtils.getUserId(), "userType", UserUtils.getUserType().toString()), true);
			List<Map> templateList = JsonUtils.toList(response.getBody(), Map.class);
			templateList.forEach(template -> template.put(LABEL, template.get("name")));
			result.put("children", templateList);
		} catch (Exception e) {
			LOGGER.error("getCloudTemplateList error", e);
		}
		return Lists.newArrayList(result);
	}

	/**
	 * Update records of one template, newest first; an error is logged and gives an empty list.
	 */
	public List<TemplateUpdateRecord> getTemplateHistory(String templateId) {
		try {
			return this.templateUpdateRecordDao.createLambdaQuery().orderBy("update_time desc").andEq(TemplateUpdateRecord::getTemplateId, templateId).select();
		} catch (Exception e) {
			LOGGER.error(e.toString());
		}
		return new ArrayList<>();
	}

	/**
	 * Downloads the chosen cloud templates one by one. An id already in the local table is
	 * reported as existing and skipped. An existing file at the target path is moved aside as
	 * temp.rjtpl, so a failed download or parse can restore it; the returned text comes from
	 * syncResult.
	 */
	public String downloadCloudTemplate(List<Template> checkList) {
		List<String> failList = Lists.newArrayList();
		List<String> nameExistList = Lists.newArrayList();
		for (Template template : checkList) {
			Template codeCheck = this.templateDao.createLambdaQuery().andEq(Template::getId, template.getId()).single("id");
			if (codeCheck != null) {
				nameExistList.add(template.getName());
				continue;
			}
			HashMap<String, Object> params = new HashMap<>();
			params.put("id", template.getId());
			LOGGER.info("downloading template:{}", template.getName());
			// For id T01 at version 2 the file is custom/T01_v2.rjtpl under the template root.
			String path = "custom/" + template.getId() + "_v" + template.getVersion() + RJTPL;
			File file = new File(TemplateConstants.TEMPLATE_DIR.toString(), path);
			File tempFile = new File(TemplateConstants.TEMPLATE_DIR + "/temp.rjtpl");
			try {
				if (file.exists()) {
					FileUtils.copyFile(file, tempFile);
					FileUtils.deleteQuietly(file);
				}
				PctoolCloudHttpUtils.download(Constants.BASE_URL + "/anno/api/ins/template/downloadCustomTemplate", params, true, file);
				// Only exceptions reach the failure list; a false result from parseTemplateFile is
				// not counted as a failure.
				this.parseTemplateFile(file, "custom/");
				FileUtils.deleteQuietly(tempFile);
			} catch (Exception e) {
				rollback();
				if (tempFile.exists()) {
					try {
						FileUtils.copyFile(tempFile, file);
						FileUtils.deleteQuietly(tempFile);
					} catch (IOException ex) {
						LOGGER.error("copy tempFile to template failed", e);
					}
				}
				LOGGER.error("download or parse template:{} failed", file.getName(), e);
				failList.add(file.getName());
			}
		}
		return this.syncResult(failList, nameExistList);
	}

	/**
	 * Imports one template file into the database. Names containing "CES_001_" return false
	 * untouched. Otherwise the cached index is loaded (a missing one throws), the entry is mapped
	 * to a row, custom templates are assigned to the current user, and products get a contentId;
	 * the product tree fill starts in the background before the row writes.
	 */
	public boolean parseTemplateFile(File templateFile, String dirName) {
		LOGGER.info("parse template:{}", templateFile.getName());
		long start = System.currentTimeMillis();
		if (templateFile.getName().contains("CES_001_")) {
			// CES_001 模板不解析
			return false;
		}
		TemplateDto templateDto = TemplateBsonDataLoader.getInstance().loadCacheIndexFileOne(templateFile, true)
		    .orElseThrow(() -> new BusinessException(DeviceNLSMessage.device_template_parse_failed));
		TemplateEntry templateEntry = templateDto.getTemplateEntry();
		Template template = new Template();
		BeanUtil.copyProperties(templateEntry, template);
		template.setDriverId(templateDto.getDriverEntry().getId());
		template.setType(templateEntry.getType().getValue());
		template.setProtocol(templateEntry.getProtocol().getValue());
		template.setPlatform(templateEntry.getPlatform().getValue());
		// Only an explicit false is raised to true, once any feature has suitableDevice 1; a null
		// flag stays null.
		for (FeatureEntry featureEntry : templateDto.getFeatureEntries()) {
			if (BooleanUtil.isFalse(templateEntry.getIncludeSuitableDevice())) {
				if (featureEntry.getSuitableDevice() != null && featureEntry.getSuitableDevice() == 1) {
					templateEntry.setIncludeSuitableDevice(true);
				}
			}
		}
		template.setIncludeSuitableDevice(templateEntry.getIncludeSuitableDevice());
		// The stored path is the directory prefix plus the file name built from the id and
		// version.
		String templateName = TemplateUtil.formatVersionByTemplateName(template.getId(), template.getVersion(), true);
		template.setFilePath(dirName + templateName);
		if (TemplateTypeEnum.CUSTOM.getValue().equals(template.getType())) {
			template.setUserId(UserUtils.getUserId());
			template.setUserType(UserUtils.getUserType().toString());
		}

		List<TemplateProduct> templateProductList = this.templateProductService.getProductInfo(templateEntry);

		// A product line L, series S, model M and platform P is hashed as md5Hex("L-S-M-P"); a
		// null part becomes empty, so a missing model gives "L-S--P".
		templateProductList.forEach(templateProduct -> {
			String contentId = templateProduct.getContentId();
			if (Objects.isNull(templateProduct.getContentId())) {
				ArrayList<String> list = Lists.newArrayList(templateProduct.getProductLine(), templateProduct.getProductSeries(),
				    templateProduct.getProductModel(), templateProduct.getProductPlatform());
				String join = StringUtils.join(list, "-");
				String md5Hex = DigestUtils.md5Hex(join);
				templateProduct.setContentId(md5Hex);
			} else {
				templateProduct.setContentId(contentId);
			}
		});
		// 异步处理 parse product info
		ThreadUtils.run(this.fillProductInfo(templateProductList));

		return this.updateTemplate2Db(template, templateProductList, templateDto, templateFile, start);
	}

	/**
	 * Replaces the template's row, product links and fault features with the parsed data in one
	 * transaction. The delete-then-insert order lets a re-import of the same id reuse it; any
	 * failure rolls back and returns false.
	 */
	private boolean updateTemplate2Db(Template template, List<TemplateProduct> templateProductList, TemplateDto templateDto, File templateFile, long start) {
		try {
			DSTransactionManager.start();
			// clear and save the latest module data
			this.templateDao.deleteById(template.getId());
			this.templateProductDao.createLambdaQuery().andEq(TemplateProduct::getTemplateId, template.getId()).delete();
			this.templateDao.insert(template);
			this.templateProductDao.insertBatch(templateProductList);
			List<TemplateFaultFeature> cloudSaveTemplateCheckItemList = this.featureService.convertFeatureToSave(templateDto);
			this.templateFaultFeatureDao.createLambdaQuery().andEq(TemplateFaultFeature::getTemplateId, template.getId()).delete();
			this.templateFaultFeatureDao.insertBatch(cloudSaveTemplateCheckItemList);
			DSTransactionManager.commit();
			LOGGER.info("parse template {} success, cost time:{}", templateFile.getName(), System.currentTimeMillis() - start);
			return true;
		} catch (Exception e) {
			LOGGER.error("parse template:{} then update db error", template.getId(), e);
			rollback();
		}
		return false;
	}

	/**
	 * Stores the first update record of a template with the full command and feature lists as JSON
	 * and no history.
	 */
	private void insertTemplateUpdateRecord(TemplateEntry templateEntry, TemplateDto templateDto) {
		List<FeatureEntry> featureEntries = templateDto.getFeatureEntries();
		List<CollectEntry> collectEntry = templateDto.getCollectEntry();
		TemplateUpdateRecord record = new TemplateUpdateRecord();
		record.setTemplateId(templateEntry.getId());
		record.setVersion(templateEntry.getVersion());
		record.setTemplateId(templateEntry.getId());
		record.setType(templateEntry.getType().getValue());
		record.setUpdateTime(templateEntry.getUpdateTime());
		record.setCreateTime(templateEntry.getCreateTime());
		record.setCmdSet(JsonUtils.toJson(collectEntry));
		record.setRuleSet(JsonUtils.toJson(featureEntries));
		this.templateUpdateRecordDao.createLambdaQuery().insert(record);
	}

	/**
	 * Records a new template version. With no earlier record the first one is written and null
	 * returned; an unchanged version also returns null. Otherwise the newest record, by update
	 * time, is diffed against the new data, a new record with that history is written, and a copy
	 * of the previous record is returned. Errors while building the new record are only logged.
	 */
	private TemplateUpdateRecord buildTemplateUpdateRecord(TemplateDto templateDto) {
		TemplateEntry templateEntry = templateDto.getTemplateEntry();
		LOGGER.info("buildTemplateUpdateRecord begin , template id:{}", templateEntry.getId());
		TemplateUpdateRecord recordSrc = new TemplateUpdateRecord();
		List<TemplateUpdateRecord> records = this.templateUpdateRecordDao
		    .createLambdaQuery().andEq(TemplateUpdateRecord::getTemplateId, templateEntry.getId())
		    .desc(TemplateUpdateRecord::getUpdateTime).select();
		List<FeatureEntry> featureEntries = templateDto.getFeatureEntries();
		List<CollectEntry> collectEntry = templateDto.getCollectEntry();
		if (Objects.isNull(records) || records.isEmpty()) {
			this.insertTemplateUpdateRecord(templateEntry, templateDto);
			return null;
		}
		TemplateUpdateRecord record = records.get(0);
		// The copy is taken before the record is changed below, so the return value holds the
		// previous version's data.
		BeanUtilsExt.copyProperties(recordSrc, record);
		if (templateEntry.getVersion().intValue() == record.getVersion().intValue()) {
			LOGGER.info("template id:{} version no update, finish compare, exit", templateEntry.getId());
			return null;
		}

		LOGGER.info("template id:{} has new version, begin to compare", templateEntry.getId());
		try {
			TemplateHistoryDTO templateHistoryDTO = this.createTemplateRecordHistory(templateDto, record);
			record.setVersion(templateEntry.getVersion());
			record.setTemplateId(templateEntry.getId());
			record.setType(templateEntry.getType().getValue());
			record.setUpdateTime(templateEntry.getUpdateTime());
			record.setCreateTime(templateEntry.getCreateTime());
			// Only name, command and id are kept, enough for the command diff that reads this JSON
			// back later.
			List<CollectEntry> smallCollectEntryList = collectEntry.stream().map(item -> {
				CollectEntry smallCollectEntry = new CollectEntry();
				smallCollectEntry.setName(item.getName());
				smallCollectEntry.setCmd(item.getCmd());
				smallCollectEntry.setId(item.getId());
				return smallCollectEntry;
			}).collect(Collectors.toList());
			record.setCmdSet(JsonUtils.toJson(smallCollectEntryList));
			// Only rule id, conclusion, version and version description are kept, the fields the
			// rule diff reads.
			List<FeatureEntry> smallFeatureEntryList = featureEntries.stream().map(featureEntry -> {
				FeatureEntry smallFeatureEntry = new FeatureEntry();
				smallFeatureEntry.setRuleId(featureEntry.getRuleId());
				smallFeatureEntry.setConclusion(featureEntry.getConclusion());
				smallFeatureEntry.setVersion(featureEntry.getVersion());
				smallFeatureEntry.setVersionUptDesc(featureEntry.getVersionUptDesc());
				return smallFeatureEntry;
			}).collect(Collectors.toList());
			record.setRuleSet(JsonUtils.toJson(smallFeatureEntryList));
			// Clearing the id makes the insert write a new row instead of reusing the previous
			// record's id.
			record.setId(null);
			record.setHistory(JsonUtils.toJson(templateHistoryDTO));
			this.templateUpdateRecordDao.createLambdaQuery().insert(record);
		} catch (Exception e) {
			LOGGER.error("buildTemplateUpdateRecord error:", e);
		}
		return recordSrc;
	}

	/**
	 * Compares the new template with the previous record. Commands are compared by text and
	 * reported by name; rules are keyed by rule id and reported as added, removed or edited, with
	 * edits found through changed version numbers.
	 */
	private TemplateHistoryDTO createTemplateRecordHistory(TemplateDto templateDto, TemplateUpdateRecord record) {
		TemplateEntry templateEntry = templateDto.getTemplateEntry();
		TemplateHistoryDTO templateHistoryDTO = new TemplateHistoryDTO();
		List<FeatureEntry> featureEntries = templateDto.getFeatureEntries();
		List<CollectEntry> collectEntry = templateDto.getCollectEntry();
		// compare collect rule
		Set<String> collectCurrentSet = collectEntry.stream().map(CollectEntry::getCmd).collect(Collectors.toSet());
		List<CollectEntry> collectBefore = JsonUtils.toList(record.getCmdSet(), CollectEntry.class);
		Set<String> collectBeforeSet = collectBefore.stream().map(CollectEntry::getCmd).collect(Collectors.toSet());
		Map<String, String> cmdCurrentMap = new HashMap<>();
		Map<String, String> cmdBeforeMap = new HashMap<>();
		try {
			// toMap throws on a repeated command; the error is logged and any map not yet built
			// stays empty, so the names of added or removed commands are then missing.
			cmdCurrentMap = collectEntry.stream().filter(item1 -> item1.getName() != null)
			    .collect(Collectors.toMap(CollectEntry::getCmd, CollectEntry::getName));
			cmdBeforeMap = collectBefore.stream().filter(item1 -> item1.getName() != null)
			    .collect(Collectors.toMap(CollectEntry::getCmd, CollectEntry::getName));
		} catch (Exception e) {
			LOGGER.error(e.toString());
		}

		Set<String> addedCmdSet = new HashSet<>(collectCurrentSet);
		addedCmdSet.removeAll(collectBeforeSet);
		Set<String> addSet = new HashSet<>();
		for (String addedCmd : addedCmdSet) {
			if (cmdCurrentMap.get(addedCmd) != null) {
				addSet.add(cmdCurrentMap.get(addedCmd));
			}
		}
		Set<String> removedCmdSet = new HashSet<>(collectBeforeSet);
		removedCmdSet.removeAll(collectCurrentSet);
		Set<String> delSet = new HashSet<>();
		for (String removedCmd : removedCmdSet) {
			if (cmdBeforeMap.get(removedCmd) != null) {
				delSet.add(cmdBeforeMap.get(removedCmd));
			}
		}

		List<FeatureEntry> featureBeforeList = JsonUtils.toList(record.getRuleSet(), FeatureEntry.class);
		// These maps are built outside the try, so a repeated rule id or a null conclusion or
		// version throws out of this method.
		Map<String, String> featureCurrentMap = featureEntries.stream().collect(Collectors.toMap(FeatureEntry::getRuleId, FeatureEntry::getConclusion));
		Map<String, Integer> featureCurrentVersionMap = featureEntries.stream().collect(Collectors.toMap(FeatureEntry::getRuleId, FeatureEntry::getVersion));
		Map<String, Integer> featureBeforeVersionMap = featureBeforeList.stream().filter(item1 -> item1.getVersion() != null)
		    .collect(Collectors.toMap(FeatureEntry::getRuleId, FeatureEntry::getVersion));
		Map<String, String> featureCurrentVerDesMap = featureEntries.stream()
		    .filter(item1 -> item1.getVersionUptDesc() != null && !"".equals(item1.getVersionUptDesc()))
		    .collect(Collectors.toMap(FeatureEntry::getRuleId, FeatureEntry::getVersionUptDesc));

		Map<String, String> featureBeforeMap = featureBeforeList.stream().collect(Collectors.toMap(FeatureEntry::getRuleId, FeatureEntry::getConclusion));
		// Get new rules
		Set<String> addedKeys = featureCurrentMap.keySet().stream().filter(key -> !featureBeforeMap.containsKey(key)).collect(Collectors.toSet());
		Set<String> addRuleNameSet = new HashSet<>();
		for (String item : addedKeys) {
			StringBuilder info = new StringBuilder(String.format(TemplateNLSMessage.template_some_rules, featureCurrentMap.get(item)));
			if (StringUtils.isNotBlank(featureCurrentVerDesMap.get(item))) {
				info.append("(").append(featureCurrentVerDesMap.get(item)).append(")");
			}
			addRuleNameSet.add(info.toString());
		}

		Set<String> removedKeys = featureBeforeMap.keySet().stream().filter(s -> !featureCurrentMap.containsKey(s)).collect(Collectors.toSet());
		Set<String> delRuleNameSet = new HashSet<>();
		for (String item : removedKeys) {
			if (featureBeforeMap.containsKey(item)) {
				delRuleNameSet.add(String.format(TemplateNLSMessage.template_some_rules, featureBeforeMap.get(item)));
			}
		}

		// A rule counts as edited when both sides have a version and the numbers differ: version 2
		// before and 3 now gives one edit entry. Rules whose earlier version is null never count
		// as edited.
		Map<String, Integer> modifiedValues = featureCurrentVersionMap.entrySet().stream().filter(entry -> featureBeforeVersionMap.containsKey(entry.getKey()))
		    .filter(entry -> entry.getValue().intValue() != featureBeforeVersionMap.get(entry.getKey()).intValue())
		    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		Set<String> editRuleSet = new HashSet<>();
		modifiedValues.forEach((key, val) -> {
			String value = String.format(TemplateNLSMessage.template_some_rules, featureCurrentMap.get(key));
			if (StringUtils.isNotBlank(featureCurrentVerDesMap.get(key))) {
				value = value + "(" + featureCurrentVerDesMap.get(key) + ")";
			}
			editRuleSet.add(value);
		});

		templateHistoryDTO.setUpdateTime(templateEntry.getUpdateTime());
		templateHistoryDTO.setVersion(templateEntry.getVersion() + "");
		// With nothing changed only the no-change text is set and the five JSON lists stay unset.
		if (addSet.isEmpty() && delSet.isEmpty() && addRuleNameSet.isEmpty() && delRuleNameSet.isEmpty() && editRuleSet.isEmpty()) {
			templateHistoryDTO.setTemplateChange(TemplateNLSMessage.template_rule_no_change);
		} else {
			templateHistoryDTO.setAddCmd(JsonUtils.toJson(set2List(addSet)));
			templateHistoryDTO.setDelCmd(JsonUtils.toJson(set2List(delSet)));
			templateHistoryDTO.setAddRule(JsonUtils.toJson(set2List(addRuleNameSet)));
			templateHistoryDTO.setDelRule(JsonUtils.toJson(set2List(delRuleNameSet)));
			templateHistoryDTO.setEditRule(JsonUtils.toJson(set2List(editRuleSet)));
		}
		return templateHistoryDTO;

	}

	private List<String> set2List(Set<String> set) {
		return new ArrayList<>(set);
	}

	/**
	 * Wraps the product-tree fill in a task for a background thread; each link adds its path
	 * starting under root "0". An exception stops the remaining links and is only logged.
	 */
	private Runnable fillProductInfo(List<TemplateProduct> cloudSaveTemplateProductList) {
		return () -> {
			try {
				cloudSaveTemplateProductList.
				        forEach(item -> this.buildProductTreeData(item, item.getProductLine(), null, "0", 0));
			} catch (Exception e) {
				LOGGER.error("fillProductInfo  ", e);
			}
		};
	}

	/**
	 * Finds or inserts the node with this content under the given parent, then goes one level
	 * down: line at level 0, series, model, and the platform at level 3, which alone receives the
	 * link's contentId. An existing node is reused as found, so its contentId is not updated.
	 * Children use the id the insert filled in.
	 */
	private void buildProductTreeData(TemplateProduct item, String content, String contentId, String parentId, int level) {

		Product dbData;
		try {
			lock.lock();
			// Only the id column is loaded; the children below need nothing else.
			dbData = this.productDao.createLambdaQuery().andEq(Product::getContent, content).andEq(Product::getParentId, parentId).single("id");

			if (null == dbData) {
				dbData = new Product();
				dbData.setContent(content);
				dbData.setParentId(parentId);
				dbData.setContentId(contentId);
				this.productDao.insert(dbData);
			}
		} finally {
			lock.unlock();
		}
		// The platform call arrives with level 3, becomes 4 here and ends in the default branch.
		level++;
		switch (level) {
			case 1:
				this.buildProductTreeData(item, item.getProductSeries(), null, dbData.getId(), level);
				break;
			case 2:
				this.buildProductTreeData(item, item.getProductModel(), null, dbData.getId(), level);
				break;
			case 3:
				this.buildProductTreeData(item, item.getProductPlatform(), item.getContentId(), dbData.getId(), level);
				return;
			default:
				return;
		}
	}

	/**
	 * Joins the failed names with commas and adds the sync-failed text, then the existing names
	 * with the not-synced text. Failed A and B with existing C give "A,B" + failed text + "C" +
	 * not-synced text.
	 */
	private String syncResult(List<String> failList, List<String> nameExistList) {
		final String[] msg = { "" };
		failList.forEach(name -> msg[0] = msg[0] + name + ",");
		if (!StringUtils.isBlank(msg[0])) {
			msg[0] = msg[0].substring(0, msg[0].length() - 1) + TemplateNLSMessage.template_sync_failed;
		}
		if (CollectionUtils.isNotEmpty(nameExistList)) {
			nameExistList.forEach(name -> msg[0] = msg[0] + name + ",");
			msg[0] = msg[0].substring(0, msg[0].length() - 1) + TemplateNLSMessage.template_exist_no_sync;
		} else {
			if (StringUtils.isNotBlank(msg[0])) {
				msg[0] = msg[0].substring(0, msg[0].length() - 1);
			}
		}
		return msg[0];
	}

	/**
	 * Rolls back the current transaction; a failure there is logged, not thrown.
	 */
	private void rollback() {
		try {
			DSTransactionManager.rollback();
		} catch (SQLException e) {
			LOGGER.error("DSTransactionManager.rollback() failed", e);
		}
	}

	/**
	 * Uploads each chosen template that exists locally: first its row as JSON, then its file as
	 * multipart. A status other than 200 at either step marks it as failed. Ids with no local row
	 * are skipped and do not appear in the failure message.
	 */
	public String uploadLocalTemplate(List<Template> checkList, CefDialog cefDialog) {
		List<String> failList = Lists.newArrayList();
		List<String> checkIdList = checkList.stream().map(BaseEntity::getId).collect(Collectors.toList());
		List<Template> templateList = this.templateDao.createLambdaQuery().andIn(Template::getId, checkIdList).select();
		for (Template template : templateList) {
			try {
				LOGGER.info("begin upload template: {}", template.getName());
				String json = JsonUtils.toJson(template);
				HttpUtils.Response<String> response = PctoolCloudHttpUtils.postJson(Constants.BASE_URL + "/anno/api/ins/template/uploadLocalTemplateData",
				    json, true);
				if (response.statusCode() != 200) {
					throw new BusinessException("update template uploadLocalTemplateData url error, responseCode:" + response.statusCode() + ";" + response.getBody());
				}
				Map<String, Object> params = Maps.newHashMap();
				params.put("id", template.getId());
				params.put("userId", UserUtils.getUserId());
				params.put("file", new File(
				    TemplateConstants.TEMPLATE_DIR.toString() + File.separator + template.getFilePath()));
				response = PctoolCloudHttpUtils.postMultipart(Constants.BASE_URL + "/anno/api/ins/template/uploadLocalTemplateFile", params, true);
				if (response.statusCode() != 200) {
					throw new BusinessException("update template uploadLocalTemplateFile url error, response:" + response);
				}
			} catch (Exception e) {
				LOGGER.error("update template failed", e);
				failList.add(template.getName());
			}
		}
		return this.syncResult(failList, Collections.emptyList());
	}

	/**
	 * 检测更新
	 *
	 * @return 0更新失败, 1更新成功，2执行中
	 */
	public synchronized int checkUpdate() {
		if (isUploading()) {
			return 2;
		}
		try {
			setUploading(true);
			long start = System.currentTimeMillis();
			boolean updated = updateTemplate();
			if (!updated) {
				return 0;
			}
			if (DeviceBatchLoginExecutor.DRIVER_CACHE.exists()) {
				FileUtils.deleteQuietly(DeviceBatchLoginExecutor.DRIVER_CACHE);
			}
			DeviceBatchLoginExecutor.loadDriverList();
			if (DialogManager.getDialog() != null) {
				CustomEvent customEvent = new CustomEvent().setModule("device").setEvent(DeviceEventEnum.PLUGIN_REFRESH.getText())
				    .setDetail(Maps.newHashMap("type", "pluginReload"));
				JfxCefUtils.dispatchEvent(DialogManager.getDialog(), customEvent);
			}
			PreCompliedInspectorPool.instance().invalidatePool();
			DeviceLoginService.printCostTime(start, TemplateNLSMessage.template_update_template_and_cache_driver);
			return 1;
		} finally {
			setUploading(false);
		}
	}

	/**
	 * Refreshes the standard and custom templates. With plugin updates off, model type "2", or no
	 * network, local standard files are re-parsed and rows and cache files with no matching file
	 * are removed. Otherwise the standard and cache directories are moved to *_bak, custom files
	 * are re-parsed in the background while standard files are downloaded in parallel, and the
	 * backups are restored only when the cloud lists no files.
	 */
	private boolean updateTemplate() {
		try {
			String modelType = PerformanceUtils.getModelType();
			File standDir = TemplateConstants.STANDARD_TEMPLATE_DIR.toFile();
			if (!SystemPreferenceUtils.getPluginUpdate() || "2".equals(modelType) || !NetUtils.updateNetStatus()) {
				this.parseTemplateLocal();
				this.deleteNotExistsInServer(standDir);
				this.deleteNotExistsBsonFile();
				return true;
			}

			File bsonDir = new File(standDir.getParentFile(), "__data");
			File bakDir = new File(standDir.getParentFile(), standDir.getName() + "_bak");
			File bsonBakDir = new File(standDir.getParentFile(), bsonDir.getName() + "_bak");
			if (standDir.exists()) {
				if (bakDir.exists()) {
					FileUtils.deleteQuietly(bakDir);
				}
				if (bsonBakDir.exists()) {
					FileUtils.deleteQuietly(bsonBakDir);
				}
				// moveDirectory refuses an existing target, which is why both backups were deleted
				// first.
				FileUtils.moveDirectory(standDir, bakDir);
				if (bsonDir.exists()) {
					FileUtils.moveDirectory(bsonDir, bsonBakDir);
				}
			} else {
				standDir.mkdirs();
			}
			// One count for the custom-template task and one for the standard download.
			CountDownLatch countDownLatch = new CountDownLatch(2);
			// deal the customer template
			ThreadUtils.run(() -> {
				try {
					this.handleCustomTemplate();
				} catch (Exception e1) {
					LOGGER.error("custom template deal failed", e1);
				} finally {
					countDownLatch.countDown();
				}
			});
			LOGGER.info("update template...");
			List<String> downloadList = this.getDownloadList();
			// A null list from getDownloadList counts as empty here, as does an empty response.
			if (CollectionUtils.isEmpty(downloadList)) {
				LOGGER.info("云端没有数据，不需要更新...");
				this.templateRollback(standDir, bsonDir, bakDir, bsonBakDir);
				return true;
			}
			// deal standard template
			ThreadUtils.run(() -> {
				try {
					this.downloadStandardTemplate(downloadList);
				} catch (Exception e1) {
					LOGGER.error("download template error", e1);
				} finally {
					countDownLatch.countDown();
				}
			});
			// The await result is not checked: after 60 seconds the method goes on while the
			// workers may still be running.
			countDownLatch.await(60, TimeUnit.SECONDS);
			FileUtils.deleteQuietly(bakDir);
			FileUtils.deleteQuietly(bsonBakDir);
			this.deleteNotExistsInServer(standDir);
			TemplateBsonDataLoader.getInstance().clearCacheIndexFile();
			return true;
		} catch (InterruptedException e) {
			// Restores the interrupt status the await cleared before logging.
			Thread.currentThread().interrupt();
			LOGGER.error("update template error", e);
		} catch (Exception e) {
			LOGGER.error("update template error", e);
		}
		return false;
	}

	/**
	 * Syncs custom templates with the custom directory. With template files present, rows whose
	 * expected file is gone are deleted and each file is re-parsed, a failed one not stopping the
	 * rest. With no files, or no directory (which is then created), every custom row is deleted.
	 */
	private void handleCustomTemplate() {
		File customFile = TemplateConstants.CUSTOMER_TEMPLATE_DIR.toFile();
		if (customFile.exists()) {
			File[] listFiles = customFile.listFiles((dir, name) -> name.endsWith(RJTPL));
			if (listFiles != null && listFiles.length > 0) {
				this.delDBdata(listFiles, TemplateTypeEnum.CUSTOM);
				for (File tplFile : listFiles) {
					try {
						this.parseTemplateFile(tplFile, "custom/");
					} catch (Exception e) {
						LOGGER.error("parse template error:{}", tplFile.getName(), e);
					}
				}
			} else {
				this.delDBDataByType(TemplateTypeEnum.CUSTOM);
			}
		} else {
			this.delDBDataByType(TemplateTypeEnum.CUSTOM);
			customFile.mkdirs();
		}
	}

	/**
	 * Deletes the new standard and cache directories and moves both backups back in their place.
	 */
	private void templateRollback(File standDir, File bsonDir, File bakDir, File bsonBakDir) throws IOException {
		FileUtils.deleteQuietly(standDir);
		FileUtils.deleteQuietly(bsonDir);
		FileUtils.moveDirectory(bakDir, standDir);
		FileUtils.moveDirectory(bsonBakDir, bsonDir);
	}

	@SuppressWarnings("unchecked")
	private List<String> getDownloadList() {
		List<String> downloadList = null;
		try {
			String url = Constants.BASE_URL + "/anno/api/ins/template/getTemplateFile";
			String response = PctoolCloudHttpUtils.getJson(url).body();
			downloadList = JsonUtils.toList(response, String.class);
		} catch (Exception e) {
			LOGGER.error("getDownloadList error..", e);
		}
		return downloadList;
	}

	/**
	 * Re-parses every template file in the standard directory on Hutool's shared executor and
	 * returns once all are done; each failure is only logged. A missing directory lists null and
	 * nothing runs.
	 */
	private void parseTemplateLocal() throws InterruptedException {
		File[] files = TemplateConstants.STANDARD_TEMPLATE_DIR.toFile().listFiles((dir, name) -> name.endsWith(RJTPL));
		if (files != null) {
			// At most 10 files are parsed at once. The latch at the end waits until every parse
			// task has finished.
			int permits = 10;
			Semaphore semaphore = new Semaphore(permits);
			// Counted down in finally, so a failed parse can never leave the wait below hanging.
			CountDownLatch latch = new CountDownLatch(files.length);
			for (File templateFile : files) {
				ThreadUtil.execute(() -> {
					try {
						semaphore.acquire();
						this.parseTemplateFile(templateFile, "standard/");
					} catch (Exception e) {
						LOGGER.error("parse template from local error", e);
					} finally {
						semaphore.release();
						latch.countDown();
					}
				});
			}
			// This waits for all parse tasks, including those queued but not yet started.
			latch.await();
		}
	}

	/**
	 * Downloads and parses each listed file on the common fork-join pool; a failure affects only
	 * that file.
	 */
	private void downloadStandardTemplate(List<String> fileList) {
		fileList.parallelStream().forEach(name -> {
			HashMap<String, Object> params = new HashMap<>();
			params.put("name", name);
			try {
				Path standardDir = TemplateConstants.STANDARD_TEMPLATE_DIR.toFile().toPath().toAbsolutePath().normalize();
				Path templatePath = standardDir.resolve(name).normalize();
				// Names are resolved inside the standard directory: "a/../../b.rjtpl" normalizes
				// outside it and is skipped, and a name resolving to the directory itself is
				// refused too.
				if (!templatePath.startsWith(standardDir) || templatePath.equals(standardDir)) {
					LOGGER.error("template name is not inside the standard template directory: {}", name);
					return;
				}
				File templateFile = templatePath.toFile();
				PctoolCloudHttpUtils.download(Constants.BASE_URL + "/anno/api/ins/template/downloadCloudTemplate", params, true, templateFile);
				this.parseTemplateFile(templateFile, "standard/");
			} catch (Exception e) {
				LOGGER.error("download or parse template error", e);
			}
		});
	}

	/**
	 * Removes standard and scene rows whose id has no file left in the directory, together with
	 * their links. An empty or missing directory removes nothing.
	 */
	private void deleteNotExistsInServer(File standDir) {
		File[] listFiles = standDir.listFiles((dir, name) -> name.endsWith(RJTPL));
		if (listFiles != null && listFiles.length > 0) {
			// The id is the file name up to the first "_v": "NET_001_v3.rjtpl" gives "NET_001".
			List<String> existList = Arrays.stream(listFiles).map(file -> file.getName().replaceAll("_v.*", "")).collect(Collectors.toList());
			List<Template> dbList = this.templateDao.createLambdaQuery().andEq(Template::getType, TemplateTypeEnum.STANDARD.getValue())
			    .orEq(Template::getType, TemplateTypeEnum.SCENE.getValue()).select("id");
			List<Template> notExistTemplateList = dbList.stream().filter(tpl -> !existList.contains(tpl.getId())).collect(Collectors.toList());
			if (CollUtil.isNotEmpty(notExistTemplateList)) {
				for (Template template : notExistTemplateList) {
					this.templateDao.deleteById(template.getId());
					this.templateProductDao.createLambdaQuery().andEq(TemplateProduct::getTemplateId, template.getId()).delete();
					this.templateFaultFeatureDao.createLambdaQuery().andEq(TemplateFaultFeature::getTemplateId, template.getId()).delete();
				}
			}
		}
	}

	/**
	 * Delete the bson file that was not used before
	 */
	private void deleteNotExistsBsonFile() {
		Path bsonDirPath = Paths.get(TemplateConstants.TEMPLATE_DIR.toString(), "__data");
		List<String> templateNameList = new ArrayList<>();
		File[] customerFiles = TemplateConstants.CUSTOMER_TEMPLATE_DIR.toFile().listFiles((file, filename) -> filename.endsWith(RJTPL));
		File[] standardFiles = TemplateConstants.STANDARD_TEMPLATE_DIR.toFile().listFiles((file, filename) -> filename.endsWith(RJTPL));
		if (customerFiles != null) {
			for (File customerFile : customerFiles) {
				templateNameList.add(customerFile.getName().replaceAll(RJTPL, ""));
			}
		}
		if (standardFiles != null) {
			for (File standardFile : standardFiles) {
				templateNameList.add(standardFile.getName().replaceAll(RJTPL, ""));
			}
		}
		File[] willDeleteBsonFiles = bsonDirPath.toFile()
		    .listFiles((file, name) -> !templateNameList.contains(name.replaceAll(".bson", "")));
		if (willDeleteBsonFiles != null) {
			for (File bsonFile : willDeleteBsonFiles) {
				FileUtil.del(bsonFile);
			}
		}
	}

	/**
	 * Deletes rows of the given type whose expected file name is not in the list, along with their
	 * fault features; T01 at version 2 is kept only if "T01_v2.rjtpl" is listed. Product links are
	 * left as they are.
	 */
	private void delDBdata(File[] listFiles, TemplateTypeEnum templateType) {
		List<Template> dbData = this.templateDao.createLambdaQuery().andEq(Template::getType, templateType.getValue()).select();
		if (CollectionUtils.isNotEmpty(dbData)) {
			List<String> collect = Arrays.stream(listFiles).map(File::getName).collect(Collectors.toList());
			dbData.forEach(template -> {
				if (!collect.contains(template.getId() + "_v" + template.getVersion() + RJTPL)) {
					this.templateDao.deleteById(template.getId());
					this.templateFaultFeatureDao.createLambdaQuery().andEq(TemplateFaultFeature::getTemplateId, template.getId()).delete();
				}
			});

		}
	}

	/**
	 * Deletes every row of the given type together with its product and fault-feature links.
	 */
	private void delDBDataByType(TemplateTypeEnum templateType) {
		List<Template> customTemplateList = this.templateDao.createLambdaQuery().andEq(Template::getType, templateType.getValue()).select("id");
		if (CollUtil.isNotEmpty(customTemplateList)) {
			for (Template template : customTemplateList) {
				this.templateDao.deleteById(template.getId());
				this.templateProductDao.createLambdaQuery().andEq(TemplateProduct::getTemplateId, template.getId()).delete();
				this.templateFaultFeatureDao.createLambdaQuery().andEq(TemplateFaultFeature::getTemplateId, template.getId()).delete();
			}
		}
	}

	/**
	 * 创建自定义模板
	 *
	 * @param templateAddDTO
	 * @param version
	 * @throws Exception
	 */
	public Void createTemplateFile(TemplateAddDTO templateAddDTO, int version) throws Exception {
		try {
			if (!NetUtils.getNetStatus()) {
				throw new BusinessException(TemplateNLSMessage.template_net_offline);
			}
			if (Objects.isNull(templateAddDTO)) {
				throw new BusinessException(TemplateNLSMessage.template_info_empty_create_failed);
			}
			File[] files = new File(TemplateConstants.TEMPLATE_DIR.toString())
			    .listFiles(file -> file.getName().equalsIgnoreCase(TemplateUtil.formatVersionByTemplateName(templateAddDTO.getTemplateCode(), version, true)));
			if (CollectionUtils.isNotEmpty(Arrays.asList(files))) {
				throw new BusinessException(TemplateNLSMessage.template_exist_no_repeat);
			}
			File templateFile = new File(TemplateUtil.buildTemplateDir(templateAddDTO.getTemplateCode(), version));
			// The producers write the parts first; the zip is built after them and then indexed.
			// On failure the build directory and its .rjtpl are deleted before rethrowing.
			Future<Void> task = ThreadUtils.submit(() -> {
				try {
					DriverProducer.getInstance().producerFile(templateAddDTO, version);
					FeatureProducer.getInstance().producerFile(templateAddDTO, version);
					StatisticFeatureProducer.getInstance().producerFile(templateAddDTO, version);
					StateCheckFeatureProducer.getInstance().producerFile(templateAddDTO, version);
					TemplateProducer.getInstance().createTemplateInfoFile(templateAddDTO, version);
					File templateZipFile = TemplateProducer.getInstance().createTemplateFileZip(templateAddDTO, version);
					TemplateBsonDataLoader.getInstance().loadCacheIndexFileOne(templateZipFile);
					return null;
				} catch (Exception e) {
					FileUtils.deleteQuietly(templateFile);
					FileUtils.deleteQuietly(new File(templateFile.getAbsolutePath() + ".rjtpl"));
					Thread.currentThread().interrupt();
					throw new BusinessException(TemplateNLSMessage.template_create_error, e);
				}
			});
			// get blocks the caller; a failure in the task arrives wrapped in an
			// ExecutionException and is wrapped once more below.
			return task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new BusinessException(TemplateNLSMessage.template_create_error, e);
		} catch (Exception e) {
			throw new BusinessException(TemplateNLSMessage.template_create_error, e);
		}
	}

	@SuppressWarnings("unchecked")
	public List<TemplateSelectorDTO> getTemplateIdByProductInfos(List<DevicePlatform> matchList, boolean isAllMatch) throws NoSuchFileException {
		Optional<List<TemplateEntry>> templates = TemplateParser.getInstance().getTemplateIdByProductInfos(matchList, isAllMatch);

		return templates.map(templateEntries -> templateEntries.stream().map(template -> {
			TemplateSelectorDTO selectorDTO = new TemplateSelectorDTO();
			selectorDTO.setId(template.getId());
			selectorDTO.setName(template.getName());
			selectorDTO.setType(template.getType().getValue());
			selectorDTO.setIncludeCbgRule(template.getIncludeCbgRule());
			selectorDTO.setTemplateGroupName(template.getTemplateGroupName());
			selectorDTO
			    .setMatchList(template.getProductInfo().stream().map(it -> new DevicePlatform(it.getProductModel(), it.getProductPlatform()))
			        .collect(Collectors.toList()));
			return selectorDTO;
		}).collect(Collectors.toList())).orElseGet(Lists::newArrayList);
	}

	/**
	 * Lets the user pick a template file and imports it. Status 0 means cancelled, wrong type or
	 * failure (with a message for the last two), 2 means the id already exists for this user and
	 * the file is kept for confirmImportExistTemplate, and otherwise importTemplate's result is
	 * returned.
	 */
	public Map<String, Object> checkTemplate() {
		Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[] { "*" + RJTPL }, TemplateNLSMessage.template_file);
		File saveFile = FileDialogUtils.openFileDialog("", TemplateNLSMessage.template_import_custom_file, typeMap, DialogManager.getDialog());
		Map<String, Object> result = com.google.common.collect.Maps.newHashMap();
		if (null == saveFile) {
			result.put("status", 0);
			return result;
		}
		// The dialog offers a file filter, but the extension is checked again here.
		if (!saveFile.getName().endsWith(RJTPL)) {
			result.put("status", 0);
			result.put("msg", DeviceNLSMessage.device_error_file_type);
			return result;
		}
		try {
			Optional<TemplateEntry> templateEntryOptional = TemplateParser.getInstance().parse(saveFile);
			if (templateEntryOptional.isPresent()) {
				TemplateEntry templateEntry = templateEntryOptional.get();
				// The match needs the same id, user id and user type, so the same id held by
				// another user is not reported here.
				Template dbData = this.templateDao.createLambdaQuery().andEq(Template::getId, templateEntry.getId()).
				    andEq(Template::getUserId, UserUtils.getUserId())
				    .andEq(Template::getUserType, UserUtils.getUserType()).single("id");
				if (dbData != null) {
					result.put("status", 2);
					result.put("msg", TemplateNLSMessage.template_exist_is_cover);
					this.currentImportTemplate = saveFile;
					return result;
				}
				return this.importTemplate(saveFile);
			}
			return this.importFailure(result);
		} catch (Exception e) {
			LOGGER.error("checkTemplate error", e);
			return this.importFailure(result);
		}
	}

	/**
	 * putIfAbsent keeps a more specific message set earlier and adds the generic parse-failed text
	 * only when none exists.
	 */
	private Map<String, Object> importFailure(Map<String, Object> result) {
		result.put("status", 0);
		result.putIfAbsent("msg", DeviceNLSMessage.device_template_parse_failed);
		return result;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> importTemplate(File saveFile) throws IOException {
		Map<String, Object> result = com.google.common.collect.Maps.newHashMap();
		Optional<TemplateEntry> templateEntryOptional = TemplateParser.getInstance().parse(saveFile);
		if (templateEntryOptional.isPresent()) {
			TemplateEntry templateEntry = templateEntryOptional.get();
			String path = "";
			String dirName;
			File file;
			// Any leftover temp.rjtpl is removed first so the backup below belongs to this import.
			File tempFile = new File(TemplateConstants.TEMPLATE_DIR.toString() + "/temp.rjtpl");
			if (tempFile.exists()) {
				FileUtils.deleteQuietly(tempFile);
			}
			if (TemplateTypeEnum.CUSTOM.equals(templateEntry.getType())) {
				if (UserUtils.get() == null) {
					result.put("msg", TemplateNLSMessage.template_import_need_login);
					return this.importFailure(result);
				}
				path = TemplateUtil.buildTemplateDir(templateEntry.getId(), templateEntry.getVersion());
				dirName = "custom/";
				file = new File(path + RJTPL);
			} else if (TemplateTypeEnum.STANDARD.equals(templateEntry.getType())) {
				path = this.buildStandardTemplateDir(templateEntry.getId(), templateEntry.getVersion());
				file = new File(path + RJTPL);
				dirName = "standard/";
			} else {
				result.put("msg", TemplateNLSMessage.template_support_standard_custom);
				return this.importFailure(result);
			}
			if (file.exists()) {
				Files.copy(file.toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// dirName sets the stored path prefix, but the file itself is only copied into place
			// by finishImport.
			boolean parsed = this.parseTemplateFile(saveFile, dirName);
			if (TemplateTypeEnum.STANDARD.equals(templateEntry.getType())) {
				if (DeviceBatchLoginExecutor.DRIVER_CACHE.exists()) {
					FileUtils.deleteQuietly(DeviceBatchLoginExecutor.DRIVER_CACHE);
				}
				DeviceBatchLoginExecutor.loadDriverList();
			}
			return this.finishImport(saveFile, result, file, tempFile, parsed);
		}
		return this.importFailure(result);
	}

	/**
	 * On success the selected file is copied over the target, the backup is dropped and refresh
	 * events are sent on background threads, giving status 1. On failure the backup is copied
	 * back; temp.rjtpl exists only if a target existed before, otherwise Files.copy throws
	 * NoSuchFileException to the caller.
	 */
	private Map<String, Object> finishImport(File saveFile, Map<String, Object> result, File file, File tempFile, boolean parsed) throws IOException {
		Files.createDirectories(file.getParentFile().toPath());
		if (parsed) {
			if (file.exists()) {
				Files.copy(saveFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.copy(saveFile.toPath(), file.toPath());
			}
			FileUtils.deleteQuietly(tempFile);
			ThreadUtils.run(() -> JfxCefUtils.dispatchEvent(new CustomEvent().setModule("template").setEvent("refresh")));
			if (DialogManager.getDialog() != null) {
				ThreadUtils.run(() -> JfxCefUtils.dispatchEvent(DialogManager.getDialog(), new CustomEvent().setModule("device")
				    .setEvent(DeviceEventEnum.PLUGIN_REFRESH.getText()).setDetail(Maps.newHashMap("type", "pluginReload"))));
			}
			result.put("status", 1);
			return result;
		} else {
			// 导入失败，回滚原来模版文件
			Files.copy(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return this.importFailure(result);
		}
	}

	/**
	 * Path inside the standard directory without the extension; callers append RJTPL.
	 */
	private String buildStandardTemplateDir(String templateName, int version) {
		return Paths.get(TemplateConstants.STANDARD_TEMPLATE_DIR.toString(), TemplateUtil.formatVersionByTemplateName(templateName, version, false)).toString();
	}

	/**
	 * Imports the file remembered by checkTemplate; it is not cleared here, only by
	 * setCurrentImportTemplateNull.
	 */
	public Map<String, Object> confirmImportExistTemplate() throws IOException {
		return importTemplate(currentImportTemplate);
	}

	public void setCurrentImportTemplateNull() {
		currentImportTemplate = null;
	}

	/**
	 * Read by checkUpdate to refuse a second run while one is in progress.
	 */
	public static boolean isUploading() {
		return uploading;
	}

	/**
	 * Writes the shared static flag, which checkUpdate sets at the start and clears in its
	 * finally.
	 */
	public static void setUploading(boolean uploading) {
		TemplateService.uploading = uploading;
	}
}
