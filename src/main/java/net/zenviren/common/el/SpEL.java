/*
 * Evaluates Spring Expression Language text against a StandardEvaluationContext owned by each
 * instance. The context holds an optional root object and named variables. build creates an
 * instance, and the setters change its context and return this for chaining. getValue joins the
 * expression fragments, parses the result with a parser shared by all instances, and evaluates it.
 * The typed getters turn the result into a string or number, with zero or null as defaults.
 */
package net.zenviren.common.el;

import java.util.Map;

import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * SpEL表达式求值工具
 * 可设置根对象(setRootObject)，并可同时setVariable和setVariables，
 * 多个表达式片段会先拼接再解析求值
 */
public class SpEL {
	/**
	 * Static and shared by every SpEL instance, while each instance keeps its own context, so
	 * variables set on one instance are not visible to another.
	 */
	private static ExpressionParser parser = new SpelExpressionParser();
	private StandardEvaluationContext context;

	/**
	 * Without a root object, expressions can still read variables written as #name but have no
	 * root to resolve bare property names against.
	 */
	private SpEL(Object rootObject) { 
		if(rootObject!=null) {
			context =  new StandardEvaluationContext(rootObject);
		}else {
			context =  new StandardEvaluationContext();
		}
	}
	
	public static SpEL build(){
		return new SpEL(null);
	}
	
	public static SpEL build(Object rootObject){
		return new SpEL(rootObject);
	}
	
	public Object getRootObject() {
		// The context stores the root wrapped in a TypedValue, which getValue unwraps.
		return this.context.getRootObject().getValue();
	}
	
	public SpEL setRootObject(Object rootObj) {
		this.context.setRootObject(rootObj);
		return this;
	}
	
	public SpEL setVariable(String name,Object value) {
		this.context.setVariable(name, value);
		return this;
	}
	
	public SpEL setVariables(Map<String,Object> variables) {
		this.context.setVariables(variables);
		return this;
	}
	
	private String concatarr(String... expression) {
		if(expression.length==0) {
			return "";
		}
		if(expression.length==1) {
			return expression[0];
		}
		StringBuilder sb = new StringBuilder();
		// Fragments are joined with no separator, so "#a", "+", "#b" becomes "#a+#b".
		for (String s : expression) {
			sb.append(s);
		}
		return sb.toString();
	}
	
	public <T> T getValue(Class<T> resultType,String... expression) {
        // The text is parsed again on every call, and nothing is cached.
        return parser.parseExpression(concatarr(expression)).getValue(context, resultType);
    }
	
	public  Object getValue(String... expression) {
        return parser.parseExpression(concatarr(expression)).getValue(context);
    }
	
	/**
	 * 
	 * SpEL取字符串
	 * @param expression
	 * @return
	 */
	public String getStringValue(String... expression) {
	    Object v=getValue(expression);
	    if(v==null) {
	        return null;
	    }
	    return v.toString();
	}
	/**
	 * 
	 * SpEL取Int值
	 * @param expression
	 * @return
	 */
	public int getIntValue(String... expression) {
        Object v=getValue(expression);
        if(v==null) {
            // An Integer is returned directly and anything else is parsed from its string form, so
            // Long 5 gives 5, but Double 2.5 gives "2.5", which parseInt rejects with
            // NumberFormatException.
            return 0;
        }
        if(v instanceof Integer) {
            return (Integer)v;
        }
        
        return Integer.parseInt(v.toString());
    }
	/**
	 * 
	 * SpEL取Long值
	 * @param expression
	 * @return
	 */
	public long getLongValue(String... expression) {
        Object v=getValue(expression);
        if(v==null) {
            return 0;
        }
        if(v instanceof Long) {
            return (Long)v;
        }
        
        // An Integer 7 goes through "7" and becomes 7L.
        return Long.parseLong(v.toString());
    }
	/**
	 * 
	 * SpEL取Double值
	 * @param expression
	 * @return
	 */
	public  double getDoubleValue(String... expression) {
        Object v=getValue(expression);
        if(v==null) {
            return 0;
        }
        if(v instanceof Double) {
            return (Double)v;
        }
        
        // An Integer 3 goes through "3" and becomes 3.0.
        return Double.parseDouble(v.toString());
    }
}
