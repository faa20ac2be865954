/*
 * Keeps a registry of beans annotated with RefreshValue and pushes changed property values into
 * their fields. init must run first: it looks up every bean carrying the annotation, wraps each in
 * a RefreshValueBeanItem, and keeps only those with at least one refreshable field.
 * getAllCustomResouceList then gathers the resources of items that use custom resources.
 * firePreopertyChangeEvent sends a change to matching items and fields, resolving each value
 * through RefreshPropertiesMgr.
 */
package net.zenviren.cloud.config;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

/**
 * @see RefreshValue
 */
public class RefreshValueBeansMgr {
    private static final Logger log = LoggerFactory.getLogger(RefreshValueBeansMgr.class);
    /**
     * Only init adds to this list, appending without clearing it first.
     */
    private List<RefreshValueBeanItem> beanList = new ArrayList<>();

    void init(ApplicationContext applicationContext, Environment env) {
        findAutoRefreshBeans(applicationContext, env);
    }

    private void findAutoRefreshBeans(ApplicationContext applicationContext, Environment env) {
        String[] beanNames = applicationContext.getBeanNamesForAnnotation(RefreshValue.class);
        for (String bn : beanNames) {
            Object bean = applicationContext.getBean(bn);
            if (bean == null) {
                continue;
            }
            RefreshValueBeanItem item = new RefreshValueBeanItem(bn, bean);
            // Beans with no refreshable fields are dropped here, so they never receive events or
            // add resources.
            if (item.fieldSize() > 0) {
                beanList.add(item);
            }
        }
        log.info("已配置自动刷新的BeanList：" + beanList);
    }

    /**
     * 获取所有自定义资源
     */
    List<RefreshResource> getAllCustomResouceList() {
        // A new list is built on each call. It is empty when no item uses custom resources, and a
        // resource shared by two beans appears twice.
        List<RefreshResource> relist = new ArrayList<>();
        for (RefreshValueBeanItem item : beanList) {
            if (item.isCustomResource()) {
                relist.addAll(item.getResList());
            }
        }
        return relist;
    }

    void firePreopertyChangeEvent(PreopertyChangeEvent event, RefreshPropertiesMgr refreshPropertiesMgr) {
        String prepName = event.getPrepName();
        for (RefreshValueBeanItem item : beanList) {
            // Events are filtered per bean first, then per field by property name.
            if (!item.isEventMatch(event)) {
                continue;
            }
            for (RefreshValueBeanItem.RefreshValueFieldInfo refreshValueFieldInfo : item.getRefreshValueFieldList()) {
                if (!refreshValueFieldInfo.isPrepNameMatch(prepName)) {
                    continue;
                }
                // The lookup is limited to this item's resource names and repeats for each
                // matching field.
                FinalValue finalValue = refreshPropertiesMgr.getCustomPropertyValue(item.getResNameSet(), prepName);
                refreshValueFieldInfo.setValue(finalValue, event);
            }
        }
    }

}
