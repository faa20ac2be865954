/*
 * Finds classes marked with @Mapper under a base package and registers one MapperImplFactory bean
 * definition for each, so each can be injected as a proxy. scannerPackages reads class-file
 * metadata for every .class resource under the package path and loads only the classes that carry
 * the annotation. postProcessBeanDefinitionRegistry turns each of those into a definition named
 * after the class. The caller supplies the resource loader and context at construction and calls
 * postProcessBeanDefinitionRegistry with the package to scan.
 */
package net.zenviren.cloud.jdbc.mapper;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;

public class MapperBeanDefinition {

    private static final Logger log = LoggerFactory.getLogger(MapperBeanDefinition.class);

    private static final String DEFAULT_RESOURCE_PATTERN = "**/*.class";

    private ApplicationContext applicationContext;

    private ResourcePatternResolver resourcePatternResolver;
    /**
     * Keeps parsed class metadata per resource, so repeated scans reuse it.
     */
    private MetadataReaderFactory metadataReaderFactory;

    public MapperBeanDefinition(ResourceLoader resourceLoader, ApplicationContext applicationContext) {
        this.resourcePatternResolver = ResourcePatternUtils.getResourcePatternResolver(resourceLoader);
        this.metadataReaderFactory = new CachingMetadataReaderFactory(resourceLoader);
        this.applicationContext = applicationContext;
    }

    /**
     * An IOException stops the scan and returns the classes found so far; an annotated class that
     * cannot be loaded is logged and left out.
     */
    private Set<Class<?>> scannerPackages(String basePackage) {
        Set<Class<?>> set = new LinkedHashSet<>();
        String packageSearchPath = "classpath*:" + resolveBasePackage(basePackage) + '/' + DEFAULT_RESOURCE_PATTERN;
        try {
            Resource[] resources = resourcePatternResolver.getResources(packageSearchPath);
            String mapperClassName = Mapper.class.getName();
            for (Resource resource : resources) {
                if (resource.isReadable()) {
                    MetadataReader metadataReader = metadataReaderFactory
                            .getMetadataReader(resource);
                    if(metadataReader.getAnnotationMetadata().hasAnnotation(mapperClassName)) {
                        //含有Mapper注解
                        String className = metadataReader.getClassMetadata().getClassName();
                        try {
                            Class<?> clazz = Class.forName(className);
                            set.add(clazz);
                        }catch(ClassNotFoundException e) {
                            log.error("找不到Mapper类："+className, e);
                        }
                    }
                }
            }
        }catch(IOException e) {
            log.error("", e);
        }
        return set;
    }

    public void postProcessBeanDefinitionRegistry(String basePackage, BeanDefinitionRegistry registry) throws BeansException {
        Set<Class<?>> beanClazzs = scannerPackages(basePackage);
        // Each bean is named by the class's full name. The factory gets the interface as its
        // constructor argument, the context as a property and a null jdbcUtil bean name, and its
        // other properties are autowired by type.
        for(Class beanClazz : beanClazzs) {
            //创建对象描述
            BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(MapperImplFactory.class);
            builder.addPropertyValue("applicationContext", applicationContext);
            builder.addPropertyValue("jdbcUtilBeanName", null);   //默认
            builder.addConstructorArgValue(beanClazz);
            // 类中有对象属性,使用自动注入
            builder.setAutowireMode(GenericBeanDefinition.AUTOWIRE_BY_TYPE);
            // 注册描述
            registry.registerBeanDefinition(beanClazz.getName(), builder.getBeanDefinition());
            log.info("注册@Mapper代理！interface="+beanClazz.getName());
        }
    }

    protected String resolveBasePackage(String basePackage) {
        // ${...} placeholders in the package are resolved from the environment before dots become
        // slashes; one that cannot be resolved makes resolveRequiredPlaceholders throw
        // IllegalArgumentException.
        return ClassUtils.convertClassNameToResourcePath(getEnvironment().resolveRequiredPlaceholders(basePackage));
    }

    private Environment getEnvironment() {
        return applicationContext.getEnvironment();
    }
}
