/*
 * Pairs a uid with its hit count for ranking. compareTo subtracts this count from the other's, so
 * Collections.sort puts the busiest uid first: counts 12 and 40 sort as 40, then 12.
 */
package com.weibo.graph.util.Monitor;

/**
 * 比较类
 *
 */
public class UserCompare  implements Comparable {
    private long uid;
    private int useNum;
    public UserCompare(Long uid,int useNum) {
         this.uid = uid;
         this.useNum = useNum;
     }
     public long getUid() {
         return uid;
     }
     public void setUid(long uid) {
         this.uid = uid;
     }
     public int getUseNum() {
         return useNum;
     }
     public void setUseNum(int useNum) {
         this.useNum = useNum;
     }
    @Override
    public int compareTo(Object arg0) {
        return  ((UserCompare)arg0).getUseNum()-this.useNum;
    }

}
