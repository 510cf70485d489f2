/*
 * Builds a BeautyInterface implementation at run time from a class name held by BeautySDKType,
 * loading it by reflection and calling its constructor that takes a Context. Only the QUEEN type
 * is handled. Any other type, and any failure to find or construct the class, gives null, so
 * callers must check the result.
 */
package com.alivc.auibeauty.beauty;

import android.content.Context;

import com.alivc.auibeauty.beauty.constant.BeautySDKType;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * 美颜工厂
 */
public class BeautyFactory {

    private BeautyFactory() {}

    /**
     * Returns null for every type except QUEEN. For QUEEN, the parameter and type arrays are
     * paired by position, so the target class needs a constructor declared as taking exactly one
     * Context.
     */
    public static BeautyInterface createBeauty(BeautySDKType type, Context context) {
        BeautyInterface manager = null;
        if (type == BeautySDKType.QUEEN) {
            Object[] parameter = {context};
            Class<?>[] parameterType = {Context.class};
            manager = reflectInitBeauty(BeautySDKType.QUEEN.getManagerClassName(), parameter, parameterType);
        }
        return manager;
    }

    /**
     * Each reflection failure is printed and swallowed, and the method falls through to return the
     * still-null result. A missing class, a missing Context constructor or an exception thrown
     * inside that constructor all look the same to the caller.
     */
    private static BeautyInterface reflectInitBeauty(String beautyManagerClassName, Object[] parameter, Class<?>[] parameterType) {
        BeautyInterface beauty = null;
        try {
            //1. 加载对应的类
            Class<?> clazz = Class.forName(beautyManagerClassName);
            //2. 找到对应类的有参构造函数
            Constructor<?> constructor = clazz.getDeclaredConstructor(parameterType);
            //3. 获取对应的对象
            beauty = (BeautyInterface) constructor.newInstance(parameter);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return beauty;
    }

}
