/*
 * Record describing one stored image file, its size, status, batch and freight bill number.
 */
package com.evvelio.landstarhqapi;

public class Images {
    public int id;
    public String file_name;
    public String file_size;
    public String file_path;
    public int status;
    public int batch;
    public String freight_bill_number;

    /**
     * Leaves id at 0, for records that do not yet have an id.
     */
    public Images(String file_path, String file_name,String file_size, int status, int batch,String freight_bill_number) {
        this.file_path = file_path;
        this.file_name = file_name;
        this.file_size = file_size;
        this.status = status;
        this.batch = batch;
        this.freight_bill_number = freight_bill_number;
    }

    /**
     * Full form that also sets id.
     */
    public Images(int id,String file_path, String file_name, String file_size, int status, int batch,String freight_bill_number) {
        this.id = id;
        this.file_path = file_path;
        this.file_name = file_name;
        this.file_size = file_size;
        this.status = status;
        this.batch = batch;
        this.freight_bill_number = freight_bill_number;
    }
}
