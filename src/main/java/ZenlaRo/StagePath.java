/*
 * Names a file within a stage by file name, directory, stage name and fullName. The setters
 * rebuild fullName as stageName:fileName, or just the file name when the stage name is empty.
 */
package ZenlaRo;

class StagePath
    {
        public String stageName;
        public String directory;
        public String fileName;
        public String fullName;

        public StagePath()
        {
            fileName = "";
            stageName = "";
            directory = "";
            fullName = "";
        }
        public StagePath(String file)
        {
            this.fileName = file;
            stageName = "";
            directory = "";
            fullName = file;
        }

        /**
         * This form stores fullName as given, without rebuilding it from the other parts.
         */
        public StagePath(String stageName, String file, String directory, String fullName)
        {
            this.fileName = file;
            this.stageName = stageName;
            this.directory = directory;
            this.fullName = fullName;
        }

        public StagePath(StagePath that)
        {
            this.fileName = that.fileName;
            this.stageName = that.stageName;
            this.directory = that.directory;
            this.fullName = that.fullName;
        }


        // Returns the directory joined with the file name.
        public String getPath()
        {
            String rp = fileName;

            // A slash goes between the parts only when the directory is non-empty and does not
            // already end in one. Example: directory a/b and file f.csv give a/b/f.csv; an empty
            // directory gives just f.csv.
            if(directory.length() > 0 && !directory.endsWith("/"))
                rp = "/" + rp;

            rp = directory + rp;

            return rp;
        }

        public void setStageName(String value)
        {
            this.stageName = value;

            if(this.stageName.length() > 0)
                fullName = this.stageName + ":" + this.fileName;
            else
                fullName = this.fileName;
        }

        public void setFileName(String value)
        {
            this.fileName = value;

            // Rebuilds fullName with the new file name.
            setStageName(this.stageName);
        }

        public boolean matches(String s)
        {
            // Matches on the full name, the bare file name or the directory path, all compared
            // ignoring case.
            return fullName.equalsIgnoreCase(s) || fileName.equalsIgnoreCase(s) || s.equalsIgnoreCase(getPath());
        }
    }
