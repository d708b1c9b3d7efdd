/*
 * Keeps purchase records in the norravia_purchase table, keyed by skuId, with extraData, orderId
 * and accessToken columns. insertData decides whether a record is stored: it first asks the
 * billing helper for current in-app purchases, passes any purchase of the same sku to
 * GooglePayUtils.confirm and BillingUtils.handlePurchase instead of storing it, and otherwise
 * updates or inserts through selectBySkuId and modifyData. selectAll and delData read and remove
 * records.
 */
package com.norravia.sdkcall.tools.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.norravia.sdkcall.NorraVia;
import com.norravia.sdkcall.tools.api.ToUnityResult;
import com.norravia.sdkcall.tools.entity.SkuDatas;
import com.norravia.sdkcall.tools.plugin.PayEvent.BillingUtils;
import com.norravia.sdkcall.tools.plugin.PayEvent.GooglePayUtils;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Singleton holding the one SQLite handle for the norravia_purchase table. Every method checks the
 * handle first and returns a default when it is null, which happens until createDatabase runs or
 * after it fails.
 */
public class DBUtils {

  private static DBUtils dbUtils;
  private SQLiteDatabase sqliteDatabase;


  /**
   * Created on the first call; createDatabase must then run before any query returns real data.
   */
  public static DBUtils getInstance() {
    if (dbUtils == null) {
      dbUtils = new DBUtils();
    }
    return dbUtils;
  }

  //创建数据库
  public void createDatabase(Context context) {
    try {
      // The file is norravia.db under the app's external "Database" directory. If
      // getExternalFilesDir returns null, the exception is caught below and the handle stays null.
      String filePath = NorraVia.instance.getExternalFilesDir("Database").getPath() + "/" + "norravia.db";
      if (!new File(filePath).exists()) {
        LogUtil.e("没有数据库文件，创建中....");
        // A new file goes through SDKOpenHelper with its Version; an existing file is opened
        // directly, without the helper.
        sqliteDatabase = new SDKOpenHelper(context, filePath, null, SDKOpenHelper.Version).getWritableDatabase();
      } else {
        LogUtil.e("有数据库文件，直接读取....");
        sqliteDatabase = SQLiteDatabase.openOrCreateDatabase(filePath, null);//open existing or create
      }
    } catch (Exception ex) {
      LogUtil.e(" 创建数据库文件出错：" + ex.getMessage());
      sqliteDatabase = null;
    }
  }

  //查询所有订单数据
  public ArrayList<SkuDatas> selectAll() {
    ArrayList<SkuDatas> data = new ArrayList<>();
    if (sqliteDatabase != null) {
      // Each row becomes one SkuDatas in table order; with no handle or no rows the list is empty.
      Cursor cursor = sqliteDatabase.query("norravia_purchase", null, null, null, null, null, null);
      {
        while (cursor.moveToNext()) {
          SkuDatas row = new SkuDatas();
          int id = cursor.getInt(cursor.getColumnIndex("id"));
          String skuId = cursor.getString(cursor.getColumnIndex("skuId"));
          String extraData = cursor.getString(cursor.getColumnIndex("extraData"));
          String orderId = cursor.getString(cursor.getColumnIndex("orderId"));
          String accessToken = cursor.getString(cursor.getColumnIndex("accessToken"));
          row.setExtraData(extraData);
          row.setSkuId(skuId);
          row.setOrderId(orderId);
          row.setAccessToken(accessToken);
          data.add(row);
        }
      }
      if (cursor != null) {
        cursor.close();
      }
    }
    return data;
  }

  //根据skuid删除数据
  public int delData(String skuId) {
    // Returns 1 without deleting when there is no handle; otherwise the number of rows removed, 0
    // when no row has this skuId.
    int delCount = 1;
    if (sqliteDatabase != null) {
      delCount = sqliteDatabase.delete("norravia_purchase", "skuId = ?", new String[]{String.valueOf(skuId)});
    }
    return delCount;
  }

  //修改指定skuId的数据内容
  public int modifyData(SkuDatas datas) {
    int result = 1;
    if (sqliteDatabase != null) {
      ContentValues contentValues = new ContentValues();
      contentValues.put("skuId", datas.getSkuId());
      contentValues.put("extraData", datas.getExtraData());
      contentValues.put("orderId", datas.getOrderId());
      contentValues.put("accessToken", datas.getAccessToken());
      // Every row with the given skuId is overwritten; the return is the number changed, or 1 when
      // there is no handle.
      result = sqliteDatabase.update("norravia_purchase", contentValues, "skuId = ?", new String[]{String.valueOf(datas.getSkuId())});
    }
    return result;
  }

  //插入数据---新增或更新
  public long insertData(SkuDatas datas) {
    // A null purchase list reports code 200310 through ToUnityResult and returns -1 without
    // touching the table.
    List<Purchase> purchases = BillingUtils.googleBillingUtil.queryPurchasesInApp(NorraVia.instance);
    if (purchases == null) {
      Map<String, Object> result = ToUnityResult.getInstance().payResult(200310);
      ToUnityResult.getInstance().setCallbackInfo(result);
      return -1;
    }

    boolean isOk = true;
    // The loop does not stop at the first match, so every owned purchase with this sku is
    // confirmed and handled; any match makes the method return -1 and store nothing.
    for (int j = 0; j < purchases.size(); j++) {
      if (purchases.get(j).getSku().equals(datas.getSkuId())) {
        GooglePayUtils.INSTANCE.confirm(purchases.get(j));
        BillingUtils.getInstance().handlePurchase(purchases.get(j));
        isOk = false;
      }
    }

    if (isOk) {
      try {
        if (sqliteDatabase != null) {
          // A found row with a non-empty skuId is updated and 1 returned; a row whose skuId is
          // empty, or no row at all, leads to an insert whose row id is returned, or -1 if SQLite
          // rejects it.
          if (selectBySkuId(datas.getSkuId()) != null) {
            if (!TextUtils.isEmpty(selectBySkuId(datas.getSkuId()).getSkuId())) {
              modifyData(datas);
            } else {
              ContentValues contentValues = new ContentValues();
              contentValues.put("skuId", datas.getSkuId());
              contentValues.put("extraData", datas.getExtraData());
              contentValues.put("orderId", datas.getOrderId());
              contentValues.put("accessToken", datas.getAccessToken());
              return sqliteDatabase.insert("norravia_purchase", null, contentValues);
            }
          } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("skuId", datas.getSkuId());
            contentValues.put("extraData", datas.getExtraData());
            contentValues.put("orderId", datas.getOrderId());
            contentValues.put("accessToken", datas.getAccessToken());
            return sqliteDatabase.insert("norravia_purchase", null, contentValues);
          }

        }
      } catch (Exception ex) {
        // Errors during lookup or write, and a missing handle, all return 1, the same as a
        // successful update.
        return 1;
      }
      return 1;
    } else {
      return -1;
    }

  }

  //根据skuid查询数据
  public SkuDatas selectBySkuId(String skuId) {
    SkuDatas data = null;
    if (sqliteDatabase != null) {
      try {
        Cursor cursor = sqliteDatabase.query("norravia_purchase", null, "skuId = ?", new String[]{skuId}, null, null, null);
        // If several rows share the sku, each pass replaces data, so the last row read is
        // returned; no match, no handle or an exception gives null.
        while (cursor.moveToNext()) {
          data = new SkuDatas();
          int id = cursor.getInt(cursor.getColumnIndex("id"));
          String skuId1 = cursor.getString(cursor.getColumnIndex("skuId"));
          String extraData = cursor.getString(cursor.getColumnIndex("extraData"));
          String orderId = cursor.getString(cursor.getColumnIndex("orderId"));
          String accessToken = cursor.getString(cursor.getColumnIndex("accessToken"));
          data.setAccessToken(accessToken);
          data.setExtraData(extraData);
          data.setSkuId(skuId1);
          data.setOrderId(orderId);
        }
      } catch (Exception e) {
        data = null;
      }

    }
    return data;
  }

}
