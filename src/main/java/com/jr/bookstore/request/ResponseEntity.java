/*
 * Holds one decoded server reply: a status, a message, a reason and an array of Model blocks, each
 * carrying a row total and a page of records. The convenience getters on the outer class always
 * read the first Model only. Model converts its raw records into the caller's class on demand by
 * writing each one back to JSON with Gson and parsing it as the given class.
 */
package com.jr.bookstore.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

public class ResponseEntity<T> {

    private int status;
    private String msg;
    private String reason;

    private Model[] modelArray;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public String getReason() {
        return reason;
    }

    public Model[] getModelArray() {
        return modelArray;
    }

    /**
     * Reads the first model only, so the reply must carry at least one model or the array access
     * fails.
     */
    public int getTotalRow() {
        return modelArray[0].getTotalRow();
    }

    public ArrayList<T> getDatas(Class<T> clz) {
        return modelArray[0].getDatas(clz);
    }

    public T getData(Class<T> clz) {
        return modelArray[0].getData(clz);
    }

    /**
     * Non-static inner class, so its records share the type parameter T of the enclosing entity.
     */
    public class Model {

        private int modelCode;
        private String modelName;
        private int totalRow;
        private T[] datas;

        public int getModelCode() {
            return modelCode;
        }

        public String getModelName() {
            return modelName;
        }

        public int getTotalRow() {
            return totalRow;
        }

        /**
         * Never returns null: a null record array yields an empty list. Each record costs one JSON
         * write and one parse.
         */
        public ArrayList<T> getDatas(Class<T> clz) {
            //由于gson的fromJson泛型擦除的问题，需要将原始数组转成json字符串，再转成相应的类型
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            ArrayList<T> list = new ArrayList<>();
            if (datas != null) {
                for (T t : datas) {
                    list.add(gson.fromJson(gson.toJson(t), clz));
                }
            }
            return list;
        }

        /**
         * Converts only the first record and returns null when the array is null or empty.
         */
        public T getData(Class<T> clz) {
            if (datas != null && datas.length != 0) {
                //由于gson的fromJson泛型擦除的问题，需要将原始数组转成json字符串，再转成相应的类型
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                return gson.fromJson(gson.toJson(datas[0]), clz);
            } else {
                return null;
            }
        }
    }
}
