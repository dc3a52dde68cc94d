package com.prirarix.pctool.basic.service;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prirarix.pctool.common.exception.PctoolException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class ProvinceService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProvinceService.class);
    private static JsonArray areaArray = null;
    private ObservableList<String> provinceList;
    private Map<String,  ObservableList<String> > cityMap;
    private Map<String, Map<String,  ObservableList<String> >> countryMap;
    public ProvinceService(){
        provinceList = FXCollections.observableArrayList();
        cityMap = new HashMap<>();
        countryMap = new HashMap<>();
    }

    @PostConstruct
    public void postConstruct() throws PctoolException {
        if (areaArray != null) return;
        InputStream is = null;
        try{
            is = this.getClass().getResourceAsStream("/area.json");
            byte[] bytes =  ByteStreams.toByteArray(is);
            String string = new String(bytes, StandardCharsets.UTF_8.name());
            Gson gson = new Gson();
            areaArray = gson.fromJson(string, JsonArray.class);
            loadProvinceData();

        }catch (Exception e){
            throw new PctoolException("初始化省市区数据失败！");
        } finally{
            try{
                if(is != null) is.close();
            }catch(Exception e){
                LOGGER.error("关闭流失败", e);
            }
        }
    }

    private void loadProvinceData(){

        areaArray.forEach(province->{
            JsonObject json = (JsonObject)province;
            String provinceName =  json.get("label").getAsString();
            provinceList.add(provinceName);

            ObservableList<String> cityList =  loadCityData(provinceName, json);
            cityMap.put(provinceName, cityList);
        });
    }

    private ObservableList<String> loadCityData(String provinceName, JsonObject json){
        ObservableList<String> cityList = FXCollections.observableArrayList();
        JsonArray cityArray = json.getAsJsonArray("children");
        Map<String,ObservableList<String>> map = new HashMap<>();
        cityArray.forEach(city->{
            JsonObject cityJson = (JsonObject)city;
            String cityName = cityJson.get("label").getAsString();
            cityList.add(cityName);

            ObservableList<String> countryList =   loadCountryData(cityJson);
            map.put(cityName, countryList);
        });
        countryMap.put(provinceName, map);
        return cityList;
    }

    private ObservableList<String> loadCountryData(JsonObject json){
        ObservableList<String> countryList = FXCollections.observableArrayList();
        JsonArray cityArray = json.getAsJsonArray("children");
        cityArray.forEach(country->{
            JsonObject countryJson = (JsonObject)country;
            String countryName = countryJson.get("label").getAsString();
            countryList.add(countryName);
        });
        return countryList;
    }

    public ObservableList<String> getProvinceData(){
        return provinceList;
    }

    public ObservableList<String> getCityData(String provinceName){
        return cityMap.get(provinceName);
    }

    public ObservableList<String> getCountryData(String provinceName, String cityName){
        return countryMap.get(provinceName).get(cityName);
    }


}
